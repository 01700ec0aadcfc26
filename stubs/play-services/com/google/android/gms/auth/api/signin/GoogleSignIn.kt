// Stand-in for Google Sign-In: GoogleSignIn, GoogleSignInClient, GoogleSignInResult, GoogleSignInApi (the real one works through the Google Play services app on the device, which a Robolectric run does not have),
// over the one local account. Silent sign-in always succeeds (a device with one Google account signed in to Play
// Games); the sign-in Intent carries its own result, which the caller reads back from the result data.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(LocalGoogleAccount.remember(context), options)

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = LocalGoogleAccount.load(context)

    @JvmStatic
    fun hasPermissions(account: GoogleSignInAccount?, vararg scopes: Scope) =
        account != null && account.grantedScopes.containsAll(scopes.asList())

    /** Fails with "8: " (internal error) without a result, "<status code>: " for a failed one. */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val result = LocalGoogleAccount.fromIntent(data)
        val account = result?.signInAccount
            ?: return Tasks.forException(Exception("${result?.status?.statusCode ?: 8}: "))
        LocalGoogleAccount.save(LocalGoogleAccount.context, account)
        return Tasks.forResult(account)
    }

    /** Grants [scopes] to the account and delivers the result to [activity] through startActivityForResult. */
    @JvmStatic
    fun requestPermissions(activity: Activity, requestCode: Int, account: GoogleSignInAccount?, vararg scopes: Scope) {
        val base = account ?: LocalGoogleAccount.load(activity)
        val granted = GoogleSignInAccount((base?.grantedScopes ?: emptySet()) + scopes, base?.serverAuthCode)
        LocalGoogleAccount.save(activity, granted)
        activity.startActivityForResult(LocalGoogleAccount.resultIntent(granted), requestCode)
    }
}

class GoogleSignInClient internal constructor(private val context: Context, private val options: GoogleSignInOptions) {
    fun silentSignIn(): Task<GoogleSignInAccount> =
        Tasks.forResult(LocalGoogleAccount.signIn(context, options).also { LocalGoogleAccount.save(context, it) })

    val signInIntent: Intent get() = LocalGoogleAccount.resultIntent(LocalGoogleAccount.signIn(context, options))
}

class GoogleSignInResult(val status: Status, val signInAccount: GoogleSignInAccount?) {
    val isSuccess get() = status.isSuccess
}

interface GoogleSignInApi {
    fun getSignInResultFromIntent(data: Intent?): GoogleSignInResult?
}
