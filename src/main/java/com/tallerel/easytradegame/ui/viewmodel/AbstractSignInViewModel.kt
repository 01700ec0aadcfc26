/*
 * Signs the user in with Google and then signs them in to the game backend over REST, for view
 * models that extend this class. Sign-in starts from EventBus requests, startSignInFlow or
 * requestSignInAccount. Silent sign-in is tried a bounded number of times; after that an
 * interactive intent is posted to signInIntentLiveData for the UI to launch, and the UI hands the
 * result back through signInResultReturned. An account with a serverAuthCode goes to signUser,
 * which retries failed REST calls and ends in the open onSignInSuccess or onSignInError hooks.
 * Companion fields keep the account and login flag for all instances.
 */
package com.tallerel.easytradegame.ui.viewmodel

import android.app.Application
import android.content.Intent
import android.preference.PreferenceManager
import android.util.Log

import com.appsflyer.AppsFlyerLib
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.tallerel.easytradegame.core.eventbus.DefaultLogInRequestedEvent
import com.tallerel.easytradegame.core.eventbus.ExtraLogInRequestedEvent
import com.tallerel.easytradegame.core.eventbus.LogInCompletedEvent
import com.tallerel.easytradegame.core.google.signin.SignInRequestOptions
import com.tallerel.easytradegame.core.google.signin.getSignInOptions
import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.core.livedata.NullableLiveData
import com.tallerel.easytradegame.data.models.responses.rest.ErrorResponse
import com.tallerel.easytradegame.data.rest.RESTInterface
import com.tallerel.easytradegame.domain.config.ConfigRepository
import com.tallerel.easytradegame.ui.interfaces.ScreenType

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * extraSignInClient is used whenever a backend token is requested. Otherwise defaultSignInClient
 * is used. Subclasses react through the three open hooks at the bottom.
 */
abstract class AbstractSignInViewModel constructor(application: Application, private val defaultSignInClient: GoogleSignInClient, private val extraSignInClient: GoogleSignInClient, private val restInterface: RESTInterface, private val eventBus: EventBus)
    : BaseViewModel(application) {

    companion object {
        /**
         * With 3, a FULL flow calls silentSignIn at counts 3, 2 and 1 before it falls back to an
         * interactive intent.
         */
        private const val SILENT_SIGN_IN_ATTEMPT_COUNT = 3
        private const val REST_SIGN_IN_ATTEMPT_COUNT = 3
        /**
         * Shared by every instance. It is set on each Google success and reset to null on every
         * failure path.
         */
        var googleAccount: GoogleSignInAccount? = null
        var isGoogleGamesInstalled = false
        /**
         * Set to true only in onSignInSuccess and to false only in onSignInError.
         */
        var isUserLoggedIn = false
    }

    /**
     * FULL tries silent sign-in and then falls back to interactive. SILENT_ONLY reports an error
     * instead of going interactive. INTERACTIVE_ONLY skips the silent step.
     */
    enum class SignInMode {
        FULL, SILENT_ONLY, INTERACTIVE_ONLY
    }

    /**
     * The UI observes this and launches the intent. The activity result must come back through
     * signInResultReturned.
     */
    val signInIntentLiveData = NullableLiveData<Event<Intent>>()
    /**
     * Each value pairs the scopes to request with the deferred returned by
     * requestAdditionalPermissionsAsync. The deferred completes only when the observer completes
     * it.
     */
    val signInExtraPermissionsLiveData = NullableLiveData<Event<Pair<Array<SignInRequestOptions>, CompletableDeferred<Boolean>>>>()

    protected val fbLogger: AppEventsLogger = AppEventsLogger.newLogger(getApplication())
    private val logInRequestedEventsListener = object {
        @Subscribe
        fun onDefaultLogInRequest(@Suppress("UNUSED_PARAMETER") event: DefaultLogInRequestedEvent) {
            signInIntentLiveData.postValue(Event(defaultSignInClient.signInIntent))
        }

        @Subscribe
        fun onExtraLogInRequest(@Suppress("UNUSED_PARAMETER") event: ExtraLogInRequestedEvent) {
            // An extra login request uses the client that asks for a backend token.
            signInIntentLiveData.postValue(Event(extraSignInClient.signInIntent))
        }
    }

    init {
        // This is paired with the unregister in onCleared. Without it, the bus would keep
        // delivering events to a cleared view model.
        eventBus.register(logInRequestedEventsListener)
    }

    override fun onCleared() {
        eventBus.unregister(logInRequestedEventsListener)
        super.onCleared()
    }

    fun startSignInActivity() {

    }
    fun signInResultReturned(intent: Intent?) {
        GoogleSignIn.getSignedInAccountFromIntent(intent).addOnSuccessListener( object : OnSuccessListener<GoogleSignInAccount?> {
            override fun onSuccess(signedInAccount: GoogleSignInAccount?) {
                googleAccount = signedInAccount
                // The permission request runs without blocking. Backend sign-in below goes ahead
                // whatever its outcome.
                requestAdditionalPermissions(signedInAccount!!)

                // signUser needs the serverAuthCode. silentOnly is false here because the user has
                // just interacted.
                if (signedInAccount.serverAuthCode != null) {
                    Log.d(this@AbstractSignInViewModel.javaClass.name, "Interactive SignIn successful - calling signUser")
                    signUser(signedInAccount, false)
                } else {
                    Log.d(this@AbstractSignInViewModel.javaClass.name, "Interactive SignIn failed - Google account serverAuthCode is null")
                    googleAccount = null
                    onSignInError("Google SignIn error occurred. The app may not have enough permissions to player account.")
                }
            }

        }).addOnFailureListener( object : OnFailureListener{
            override fun onFailure(exception: Exception) {
                Log.d(this@AbstractSignInViewModel.javaClass.name,  "Interactive SignIn failed - error ${exception.message ?: exception.toString()}")
                googleAccount = null
                // Exact string match on the exception message. Only these two messages restart
                // the flow interactively with extraSignInClient; any other failure, the user's
                // cancel (12501) among them, ends in onSignInError.
                if(exception.message == "12500: " || exception.message == "12502: ") {
                    Log.d(this@AbstractSignInViewModel.javaClass.name, "Received Google error ${exception.message} - restarting full sign in with request for backend token")
                    //code 12500, 12502 - need to start signInFlow
                    startSignInFlow(SignInMode.INTERACTIVE_ONLY, SILENT_SIGN_IN_ATTEMPT_COUNT, true)
                } else {
                    onSignInError("Google SignIn failed with error ${exception.message ?: exception.toString()}. Please try again later.")
                }
            }
        })
    }

    /**
     * Returns Unit on every path. A cached account is reused only if it already holds the scopes
     * from getSignInOptions(ConfigRepository(), true). Otherwise the account is dropped and a FULL
     * flow starts.
     */
    protected fun requestSignInAccount(): Any {
        val acc: GoogleSignInAccount? = GoogleSignIn.getLastSignedInAccount(getApplication())

        if (acc != null) {
            googleAccount = acc

            val signInOptions = getSignInOptions(ConfigRepository(), true)

            if(GoogleSignIn.hasPermissions(acc, *signInOptions.scopeArray)) {
                Log.d(javaClass.name, "Signed in Google user detected - calling onSignInAccountReceived");
                onSignInAccountReceived(acc)
                return Unit
            } else {
                googleAccount = null
            }
        }

        startSignInFlow()
        return Unit
    }

    fun startSignInFlow(signInMode: SignInMode = SignInMode.FULL, signInAttemptCount: Int = SILENT_SIGN_IN_ATTEMPT_COUNT, requestTokenForBackend: Boolean = false) {
        Log.d(javaClass.name, "Started SignIn flow with signInMode = ${signInMode.toString()} and signInAttemptCount = $signInAttemptCount, defaultSignInClient scopes = ${getSignInOptions(ConfigRepository(), true).scopeArray.joinToString()}, requestTokenForBackend = $requestTokenForBackend")

        // The client chosen here is used for silentSignIn and for the INTERACTIVE_ONLY intent.
        val signInClient = if(requestTokenForBackend) extraSignInClient else defaultSignInClient

        if(signInMode != SignInMode.INTERACTIVE_ONLY) {
            signInClient.silentSignIn().addOnSuccessListener { signedInAccount ->
                Log.d(javaClass.name, "SilentSignIn successful")
                googleAccount = signedInAccount
                requestAdditionalPermissions(signedInAccount!!)

                if (signedInAccount.serverAuthCode != null) {
                    Log.d(javaClass.name, "Google SignIn successful - calling signUser")
                    // Only SILENT_ONLY makes signUser report a backend failure at once instead of
                    // retrying.
                    signUser(signedInAccount, signInMode == SignInMode.SILENT_ONLY)
                } else {
                    googleAccount = null
                    onSignInError("Google SignIn error occurred. The app may not have enough permissions to player account.")
                }
            }
                    .addOnFailureListener { exception ->
                        googleAccount = null
                        Log.d(javaClass.name, "Handling silentSignIn failure with exception ${exception.message}")

                        // Trace with FULL and 3: failures at 3 and 2 recurse, and the failure at 1
                        // posts the defaultSignInClient intent, whichever client was chosen above.
                        if (signInAttemptCount == 1) {
                            if (signInMode != SignInMode.SILENT_ONLY) {
                                Log.d(javaClass.name, "Posting signInIntent to LiveData")
                                signInIntentLiveData.postValue(Event(defaultSignInClient.signInIntent))
                            } else {
                                Log.d(javaClass.name, "Calling onSignInError with message ${exception.message ?: exception.toString()}")
                                onSignInError(exception.message ?: exception.toString())
                            }
                        } else {
                            // The recursive call leaves out requestTokenForBackend. It falls back
                            // to false, so the remaining attempts use defaultSignInClient.
                            startSignInFlow(signInMode, signInAttemptCount - 1)
                        }
                    }
        } else {
            googleAccount = null
            Log.d(javaClass.name, "Posting signInIntent to LiveData when interactive only sign in started")
            // The stored account was cleared above, so nothing stale remains while the user signs
            // in interactively.
            signInIntentLiveData.postValue(Event(signInClient.signInIntent))
        }
    }

    /**
     * requestAttemptCount counts down through recursion on backend failures in non-silent mode.
     */
    private fun signUser(account: GoogleSignInAccount, silentOnly: Boolean, requestAttemptCount: Int = REST_SIGN_IN_ATTEMPT_COUNT) {
        val serverAuthCode = account.serverAuthCode!!
        // This is null when no invite code was ever stored under "invite_code".
        val inviteCode = PreferenceManager.getDefaultSharedPreferences(getApplication()).getString("invite_code", null)

        restInterface.signUser(serverAuthCode, inviteCode, silentOnly) { result ->
            if (result.isSuccessful) {
                // Listeners get LogInCompletedEvent before the onSignInSuccess hook runs.
                eventBus.post(LogInCompletedEvent())

                onSignInSuccess(account)

                // A missing body or missing flag counts as not new. Only new registrations are
                // logged to Facebook and AppsFlyer.
                val registerCompleted = result.response?.body()?.isNewRegistration ?: false

                if(registerCompleted) {
                    fbLogger.logEvent("Registration Completed")
                    AppsFlyerLib.getInstance().trackEvent(getApplication(), "af_complete_registration", HashMap<String, Any>())
                }
            } else {
                if (!silentOnly) {
                    // With the default of 3, two failures with other codes retry and the third
                    // reports an error.
                    when (result.errorCode()) {
                        // error 40110 neither retries nor reports a sign in error
                        ErrorResponse.Error.CODE_OFFLINE_ACCESS_NOT_AUTHORIZED -> { }
                        else -> if (requestAttemptCount == 1) {
                            onSignInError(result.errorMessage() ?: "Game backend sign in error occurred")
                        } else {
                            signUser(account, silentOnly, requestAttemptCount - 1)
                        }
                    }
                } else {
                    // In silent mode every backend failure is reported at once, including the
                    // offline-access code.
                    onSignInError(result.errorMessage() ?: "Game backend sign in error occurred")
                }
            }
        }
    }

    /**
     * The awaiting coroutine runs on GlobalScope, which is not tied to this view model's lifetime.
     * Callers in this class ignore the returned value.
     */
    private fun requestAdditionalPermissions(account: GoogleSignInAccount): Boolean {
        var result = false
        Log.d(javaClass.name, "Started requesting additional permissions")

        GlobalScope.launch {
            result = requestAdditionalPermissionsAsync(account).await()
        }

        return result
    }

    private fun requestAdditionalPermissionsAsync(account: GoogleSignInAccount): Deferred<Boolean> {
        val result = CompletableDeferred<Boolean>()

        // Checks only the PROFILE and EMAIL scopes, built with the flag set to false.
        val signInOptions = getSignInOptions(ConfigRepository(), false, SignInRequestOptions.PROFILE, SignInRequestOptions.EMAIL)

        if (!GoogleSignIn.hasPermissions(account, *signInOptions.scopeArray)) {
            Log.d(javaClass.name, "Not enough permissions detected  - initiating Activity/Fragment to obtain missing permissions")
            signInExtraPermissionsLiveData.postValue(Event(Pair(arrayOf(SignInRequestOptions.PROFILE, SignInRequestOptions.EMAIL), result)))
        } else {
            Log.d(javaClass.name, "Sufficient permissions detected")
            // Completes at once, so awaiting it does not suspend.
            result.complete(true)
        }
        return result
    }

    /**
     * Overrides should call super so that onSignInAccountReceived still runs and isUserLoggedIn is
     * updated.
     */
    protected open fun onSignInSuccess(account: GoogleSignInAccount) {
        onSignInAccountReceived(account)
        isUserLoggedIn = true
    }

    /**
     * The base version ignores errorMessage and routes to the sign-in screen. Subclasses may show
     * the message.
     */
    protected open fun onSignInError(errorMessage: String) {
        openScreenEventLiveData.postValue(Event(ScreenType.SIGN_IN))
        isUserLoggedIn = false
    }

    fun openSignInActivity() {
        openScreenEventLiveData.postValue(Event(ScreenType.SIGN_IN))
    }

    /**
     * Empty by default. It is reached from a cached account in requestSignInAccount and after
     * backend success in onSignInSuccess.
     */
    protected open fun onSignInAccountReceived(account: GoogleSignInAccount) {
    }
}
