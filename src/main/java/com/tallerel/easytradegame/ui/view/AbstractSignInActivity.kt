/*
 * Turns a sign-in view model's requests into Google sign-in and extra-permission flows. The view
 * model sends one-shot events through two LiveData streams observed in onCreate, and the activity
 * launches them with startActivityForResult or GoogleSignIn.requestPermissions. onActivityResult
 * sorts results by request code: sign-in data goes back to model.signInResultReturned, and
 * permission outcomes complete a CompletableDeferred held in the companion object. A resolvable
 * status is relaunched under the same request code, so its result returns to the same branch.
 * onResume records whether Play Games is installed and, if it isn't and no flow is open, asks the
 * model to start sign-in.
 */
package com.tallerel.easytradegame.ui.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.Observer
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.tallerel.easytradegame.core.google.signin.SignInRequestOptions
import com.tallerel.easytradegame.core.google.signin.getSignInOptions
import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.domain.config.ConfigRepository
import com.tallerel.easytradegame.ui.viewmodel.AbstractSignInViewModel
import com.tallerel.easytradegame.ui.viewmodel.BaseViewModel
import kotlinx.coroutines.CompletableDeferred

abstract class AbstractSignInActivity : BaseActivity() {

    /**
     * Subclasses supply the model, and it is returned as baseViewModel. BaseActivity.onCreate
     * reads it during super.onCreate, so it must be ready before then.
     */
    protected abstract val model : AbstractSignInViewModel

    override val baseViewModel: BaseViewModel
        get() = model


    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(javaClass.name, "AbstractSignInActivity onCreate handler started")

        super.onCreate(savedInstanceState)

        model.signInIntentLiveData.observe(this, Observer<Event<Intent>> { event -> requestSignIn(event) })
        model.signInExtraPermissionsLiveData.observe(this, Observer<Event<Pair<Array<SignInRequestOptions>, CompletableDeferred<Boolean>>>> { event -> requestExtraPermissions(event) })
    }

    override fun onResume() {
        Log.d(javaClass.name, "AbstractSignInActivity onResume handler started")
        super.onResume()

        // Refreshed on every resume, so a return from installing Play Games updates the shared
        // flag.
        AbstractSignInViewModel.isGoogleGamesInstalled = isGoogleGamesInstalled()
        if (!AbstractSignInViewModel.isGoogleGamesInstalled && !signInFlowStarted) {
            Log.d(javaClass.name, "OnResume - Google Games is not installed - initiating SignIn Activity")
            model.openSignInActivity()
            signInFlowStarted = true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(javaClass.name, "AbstractSignInActivity onActivityResult handler started")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            val status = result?.status
            if (status?.hasResolution() == true) {
                // Start an activity to resolve the issue.
                Log.d(javaClass.name, "Starting resolution for result for SignIn")
                status?.startResolutionForResult(this, REQUEST_CODE_SIGN_IN)
            }
            else {
                // The raw result intent is passed on whether the sign-in succeeded, failed or came
                // back null.
                model.signInResultReturned(data)
                // Kept while a resolution runs, as its result comes back here
                signInFlowStarted = false
            }
        }
        if(requestCode == REQUEST_EXTRA_PERMISSIONS){
            val result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            val status = result?.status
            if (status?.hasResolution() == true) {
                // Start an activity to resolve the issue.
                Log.d(javaClass.name, "Starting resolution for result for ExtraPermissions")
                status?.startResolutionForResult(this, REQUEST_EXTRA_PERMISSIONS)
            }
            else{
                Log.d(javaClass.name, "Finished ExtraPermissions with status.isSuccess = ${status?.isSuccess}")
                // A result with no readable status (the request was cancelled) counts as refused.
                deferredPermissionRequestResult?.complete(status?.isSuccess == true)

            }
        }
    }

    private fun requestSignIn(event:Event<Intent>?){
        // A null event or null content ends here without launching anything.
        val signInIntent = event?.getContentIfNotHandled() ?: return
        Log.d(javaClass.name, "Starting interactive Sign In")
        startActivityForResult(signInIntent,REQUEST_CODE_SIGN_IN)
    }

    private fun requestExtraPermissions(event:Event<Pair<Array<SignInRequestOptions>,CompletableDeferred<Boolean>>>?){
        val data = event?.getContentIfNotHandled() ?: return
        // Stored before launching so onActivityResult can complete it. A later request replaces
        // it.
        deferredPermissionRequestResult= data.second
        // The scopes come from getSignInOptions built with the given options; only its scopeArray
        // is used, for the account held by the view model's companion.
        GoogleSignIn.requestPermissions(
            this,
            REQUEST_EXTRA_PERMISSIONS,
            AbstractSignInViewModel.googleAccount,
            *getSignInOptions(ConfigRepository(),false,*data.first).scopeArray)
    }

    protected fun isGoogleGamesInstalled():Boolean{
        return try{
            // The lookup throws when the package is absent, so any exception counts as not
            // installed.
            packageManager.getPackageInfo("com.google.android.play.games",0)
            true
        }
        catch (e:Exception)
        {
            false
        }
    }
    protected fun installGoogleGames() {
        // Opens the Play Store listing for Play Games through an ACTION_VIEW intent.
        startActivity(Intent(Intent.ACTION_VIEW)
            .setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.play.games")));

    }

    companion object {
        /**
         * The two codes keep the sign-in and extra-permission results apart in onActivityResult.
         */
        const val REQUEST_CODE_SIGN_IN = 10000
        const val REQUEST_EXTRA_PERMISSIONS = 10001
        /**
         * Kept in the companion object, so it is shared by every sign-in activity and survives
         * recreation of the activity. It stops onResume from launching sign-in again while the
         * flow is open. It is cleared only when a sign-in result arrives that starts no resolution.
         */
        var signInFlowStarted = false
        /**
         * Lives in the companion so that a result reaching a recreated activity still completes
         * the deferred the view model is waiting on.
         */
        var deferredPermissionRequestResult : CompletableDeferred<Boolean>? = null
    }
}
