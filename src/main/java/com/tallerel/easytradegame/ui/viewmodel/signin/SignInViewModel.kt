/*
 * Runs the sign-in screen. Sign-in starts only once privacy-policy acceptance is stored in the
 * default shared preferences. Until then, clicking sign-in asks the view to open the policy popup,
 * and the check runs again when that popup closes. On success it posts navigation to the main
 * screen and a request to finish the sign-in activity, and errors are posted as message events.
 */
package com.tallerel.easytradegame.ui.viewmodel.signin

import android.app.Application
import android.preference.PreferenceManager
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.core.livedata.NullableLiveData
import com.tallerel.easytradegame.data.rest.RESTInterface
import com.tallerel.easytradegame.ui.interfaces.ScreenType
import com.tallerel.easytradegame.ui.viewmodel.AbstractSignInViewModel
import com.tallerel.easytradegame.ui.viewmodel.signin.popups.PrivacyPolicyViewModel
import org.greenrobot.eventbus.EventBus

class SignInViewModel(
    application: Application,
    defaultSignInClient: GoogleSignInClient,
    extraSignInClient: GoogleSignInClient,
    restInterface: RESTInterface,
    eventBus: EventBus
) : AbstractSignInViewModel(application, defaultSignInClient, extraSignInClient, restInterface, eventBus) {

    val errorMessageLiveData = NullableLiveData<Event<String>>()
    val openPolicyEventLiveData = NullableLiveData<Event<Any>>()

    val finishSignInActivity = NullableLiveData<Event<Any>>()

    fun signInClicked() {
        // This reads the same key that PrivacyPolicyViewModel writes, and a missing key counts as
        // not accepted.
        if (PreferenceManager.getDefaultSharedPreferences(getApplication()).getBoolean(PrivacyPolicyViewModel.KEY_IS_POLICY_ACCEPTED, false)) {
            Log.d(this::class.java.name, "Detected accepted privacy policy - starting sign in flow")
            startSignInFlow()
        } else {
            openPolicyEventLiveData.postValue(Event())
        }
    }

    /**
     * If the popup was dismissed without accepting, nothing happens and the user must click
     * sign-in again to reopen it.
     */
    fun policyClosed() {
        if (PreferenceManager.getDefaultSharedPreferences(getApplication()).getBoolean(PrivacyPolicyViewModel.KEY_IS_POLICY_ACCEPTED, false)) {
            Log.d(this::class.java.name, "Privacy policy accepted - starting sign in flow")
            startSignInFlow()
        }
    }

    override fun onSignInSuccess(account: GoogleSignInAccount) {
        // The base handling of the account runs first, before the navigation and finish events are
        // posted.
        super.onSignInSuccess(account)

        openScreenEventLiveData.postValue(Event(ScreenType.MAIN))
        finishSignInActivity.postValue(Event())
    }

    override fun onSignInError(errorMessage: String) {
        errorMessageLiveData.postValue(Event(errorMessage))
    }
}
