// Stand-in for Google Sign-In's GoogleSignInOptions (the real one works through the Google Play services app on the device, which a Robolectric run does not have): the scopes asked for (requestId = openid,
// requestProfile = profile, requestEmail = email, Play Games = games_lite) and the server client id when a server
// auth code is requested.
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.Scope

class GoogleSignInOptions internal constructor(
    internal val scopes: Set<Scope>,
    val serverClientId: String?,
    val isForceCodeForRefreshToken: Boolean
) {
    val scopeArray: Array<Scope> get() = scopes.toTypedArray()

    class Builder(options: GoogleSignInOptions) {
        private val scopes = LinkedHashSet(options.scopes)
        private var serverClientId = options.serverClientId
        private var forceCode = options.isForceCodeForRefreshToken

        fun requestId() = apply { scopes += Scope(OPEN_ID) }
        fun requestProfile() = apply { scopes += Scope(PROFILE) }
        fun requestEmail() = apply { scopes += Scope(EMAIL) }

        @JvmOverloads
        fun requestServerAuthCode(serverClientId: String, forceCodeForRefreshToken: Boolean = false) = apply {
            this.serverClientId = serverClientId
            forceCode = forceCodeForRefreshToken
        }

        fun build() = GoogleSignInOptions(LinkedHashSet(scopes), serverClientId, forceCode)
    }

    companion object {
        internal const val OPEN_ID = "openid"
        internal const val PROFILE = "profile"
        internal const val EMAIL = "email"
        internal const val GAMES_LITE = "https://www.googleapis.com/auth/games_lite"

        @JvmField
        val DEFAULT_GAMES_SIGN_IN = GoogleSignInOptions(linkedSetOf(Scope(GAMES_LITE)), null, false)
    }
}
