// Stand-in for Google Sign-In's Auth entry point (the real one works through the Google Play services app on the device, which a Robolectric run does not have): Auth.GoogleSignInApi reads a sign-in result
// back from activity result data.
package com.google.android.gms.auth.api

import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInApi
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.auth.api.signin.LocalGoogleAccount

object Auth {
    @JvmField
    val GoogleSignInApi: GoogleSignInApi = object : GoogleSignInApi {
        override fun getSignInResultFromIntent(data: Intent?): GoogleSignInResult? = LocalGoogleAccount.fromIntent(data)
    }
}
