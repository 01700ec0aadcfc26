/*
 * Starts a silent-only Google sign-in as soon as the launcher's view model is created, and on
 * success asks the UI to open the main screen through the inherited openScreenEventLiveData. The
 * sign-in flow itself comes from AbstractSignInViewModel.
 */
package com.tallerel.easytradegame.ui.viewmodel.launcher

import android.app.Application
import android.util.Log

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.data.rest.RESTInterface
import com.tallerel.easytradegame.ui.interfaces.ScreenType
import com.tallerel.easytradegame.ui.viewmodel.AbstractSignInViewModel

import org.greenrobot.eventbus.EventBus

/**
 * View model in charge of handling behavior for {{LauncherFragment}}
 */
class LauncherViewModel(application: Application,
                        defaultSignInClient: GoogleSignInClient,
                        extraSignInClient: GoogleSignInClient,
                        restInterface: RESTInterface,
                        eventBus: EventBus) :
    AbstractSignInViewModel(application, defaultSignInClient, extraSignInClient, restInterface, eventBus) {

    /**
     * Runs during construction, after the superclass constructor, so sign-in begins as soon as the
     * view model exists.
     */
    init {
        Log.d(this::class.java.name, "Starting SignIn flow in Silent-only mode")
        startSignInFlow(SignInMode.SILENT_ONLY)  // Only the Silent-only mode is attempted on launch
    }

    override fun onSignInSuccess(account: GoogleSignInAccount) {
        // Keeps the base class's success handling ahead of navigation.
        super.onSignInSuccess(account)
        // postValue hands the update to the main thread, so this works even when the callback
        // arrives off it.
        openScreenEventLiveData.postValue(Event(ScreenType.MAIN))
    }
}
