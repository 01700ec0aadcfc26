// Stand-in for Google Sign-In's GoogleSignInAccount (the real one works through the Google Play services app on the device, which a Robolectric run does not have). The device has one local Google account;
// id, name and email are visible only with the openid, profile and email scopes granted. LocalGoogleAccount keeps the
// last signed-in account (granted scopes, server auth code) in the app's SharedPreferences and carries sign-in
// results in Intents.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInOptions.Companion.EMAIL
import com.google.android.gms.auth.api.signin.GoogleSignInOptions.Companion.OPEN_ID
import com.google.android.gms.auth.api.signin.GoogleSignInOptions.Companion.PROFILE
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import java.util.UUID

class GoogleSignInAccount internal constructor(val grantedScopes: Set<Scope>, val serverAuthCode: String?) {
    val id: String? get() = LocalGoogleAccount.ID.takeIf { Scope(OPEN_ID) in grantedScopes }
    val displayName: String? get() = LocalGoogleAccount.NAME.takeIf { Scope(PROFILE) in grantedScopes }
    val email: String? get() = LocalGoogleAccount.EMAIL.takeIf { Scope(EMAIL) in grantedScopes }

    override fun toString() = "GoogleSignInAccount(scopes=$grantedScopes, serverAuthCode=$serverAuthCode)"
}

internal object LocalGoogleAccount {
    const val ID = "100000000000000000001"
    const val NAME = "Local Player"
    const val EMAIL = "local.player@example.com"
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    private const val EXTRA_STATUS = "googleSignInStatus"
    private const val EXTRA_SCOPES = "googleSignInScopes"
    private const val EXTRA_CODE = "googleSignInServerAuthCode"

    /** Application context of the latest call that brought one; results read from Intents are saved there. */
    @Volatile
    var context: Context? = null

    fun remember(ctx: Context): Context = ctx.applicationContext.also { context = it }

    private fun prefs(ctx: Context) = remember(ctx).getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE)

    fun load(ctx: Context): GoogleSignInAccount? = prefs(ctx).run {
        getStringSet("scopes", null)?.let { GoogleSignInAccount(it.map(::Scope).toSet(), getString("code", null)) }
    }

    fun save(ctx: Context?, account: GoogleSignInAccount) {
        prefs(ctx ?: return).edit()
            .putStringSet("scopes", account.grantedScopes.map { it.scopeUri }.toSet())
            .putString("code", account.serverAuthCode)
            .apply()
    }

    /** Signs the local account in for [options]: scopes granted before are kept, a fresh code is made if asked. */
    fun signIn(ctx: Context, options: GoogleSignInOptions) = GoogleSignInAccount(
        (load(ctx)?.grantedScopes ?: emptySet()) + options.scopes,
        options.serverClientId?.let { "auth-" + UUID.randomUUID() })

    fun resultIntent(account: GoogleSignInAccount): Intent = Intent(ACTION_SIGN_IN)
        .putExtra(EXTRA_STATUS, 0)
        .putStringArrayListExtra(EXTRA_SCOPES, ArrayList(account.grantedScopes.map { it.scopeUri }))
        .putExtra(EXTRA_CODE, account.serverAuthCode)

    fun fromIntent(data: Intent?): GoogleSignInResult? {
        if (data == null || !data.hasExtra(EXTRA_STATUS)) return null
        val status = Status(data.getIntExtra(EXTRA_STATUS, 8))
        val scopes = data.getStringArrayListExtra(EXTRA_SCOPES)
        val account = if (status.isSuccess && scopes != null)
            GoogleSignInAccount(scopes.map(::Scope).toSet(), data.getStringExtra(EXTRA_CODE)) else null
        return GoogleSignInResult(status, account)
    }
}
