/*
 * A privacy policy popup whose accept button stores acceptance under KEY_IS_POLICY_ACCEPTED and
 * then closes the popup. SignInViewModel reads that flag to decide whether to start sign-in.
 */
package com.tallerel.easytradegame.ui.viewmodel.signin.popups

import android.annotation.SuppressLint
import android.app.Application
import android.preference.PreferenceManager
import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.ui.viewmodel.PopupViewModel

class PrivacyPolicyViewModel(application: Application) : PopupViewModel<Any>(application) {

    companion object {
        const val KEY_IS_POLICY_ACCEPTED = "is_policy_accepted"
    }

    @SuppressLint("ApplySharedPref")
    fun acceptClicked() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplication())
        // commit writes synchronously, so the flag is saved before the close event leads to the
        // sign-in check that reads it.
        sharedPreferences.edit().putBoolean(KEY_IS_POLICY_ACCEPTED, true).commit()
        closePopupEventLiveData.value = Event()
    }
}
