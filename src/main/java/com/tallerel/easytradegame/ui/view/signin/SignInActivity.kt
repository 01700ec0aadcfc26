/*
 * Shows the sign-in screen and, in onResume, picks one of three states: an install prompt when
 * isGoogleGamesInstalled is false, a manual sign-in button when the stored policy flag is unset,
 * or an automatic sign-in. Taps go to SignInViewModel. The activity reacts to three of its
 * LiveData streams: error messages become snackbars, policy events add the privacy policy popup,
 * and a finish event closes the activity. showPopup does nothing, while closePopup removes the
 * popup's fragment, and onPolicyClosed passes the policy popup's closing on to the model.
 */
package com.tallerel.easytradegame.ui.view.signin

import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.lifecycle.Observer

import com.google.android.material.snackbar.Snackbar
import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.core.livedata.Event
import com.tallerel.easytradegame.ui.view.AbstractSignInActivity
import com.tallerel.easytradegame.ui.view.PopupFragment
import com.tallerel.easytradegame.ui.view.PopupRequestListener
import com.tallerel.easytradegame.ui.view.signin.popups.PrivacyPolicyFragment
import com.tallerel.easytradegame.ui.view.views.TextView
import com.tallerel.easytradegame.ui.viewmodel.AbstractSignInViewModel
import com.tallerel.easytradegame.ui.viewmodel.signin.SignInViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

class SignInActivity : AbstractSignInActivity(), PopupRequestListener {

    /**
     * Koin supplies this model lazily; the model override below returns this same instance to the
     * base class.
     */
    private val signInModel: SignInViewModel by viewModel()

    override fun showPopup(popup: PopupFragment<*>) = Unit

    override fun closePopup(popup: PopupFragment<*>) {
        // commit schedules the removal instead of running it at once, so the popup stays attached
        // until the transaction runs.
        supportFragmentManager.beginTransaction().remove(popup).commit()
    }

    fun onPolicyClosed() {
        signInModel.policyClosed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        Log.d(javaClass.name, "SignInActivity onCreate handler started")

        // setContentView runs before super.onCreate, so the layout already exists while the base
        // class's onCreate runs.
        setContentView(R.layout.activity_sign_in)
        super.onCreate(savedInstanceState)

        // Setup SignIn tap handler
        findViewById<LinearLayout>(R.id.sibSignIn).setOnClickListener {
            Log.d(javaClass.name, "Google SignIn button tapped manually")
            signInModel.signInClicked()
        }

        // Setup the tap handler to install Google Games
        findViewById<LinearLayout>(R.id.sibInstallGoogleGames).setOnClickListener {
            installGoogleGames()
        }

        // Setup the tap handler to display privacy policy
        findViewById<TextView>(R.id.tvTerms).setOnClickListener {
            // Each tap posts a new Event, which the observer on openPolicyEventLiveData turns into
            // the popup; postValue delivers it on the main thread later, not at once.
            signInModel.openPolicyEventLiveData.postValue(Event())
        }

        // Setup observers
        signInModel.errorMessageLiveData.observe(this, Observer {
            showError(it)
        })
        signInModel.openPolicyEventLiveData.observe(this, Observer {
            openPolicy(it)
        })
        signInModel.finishSignInActivity.observe(this, Observer {
            finishSignIn(it)
        })
    }

    override fun onResume() {
        Log.d(javaClass.name, "SignInActivity onResume handler started")
        super.onResume()

        // Start auto SignIn flow
        if (isGoogleGamesInstalled()) {
            Log.d(javaClass.name, "OnResume - Detected Google Games installed")
            findViewById<TextView>(R.id.txtInstallGoogleGames).visibility = View.GONE
            findViewById<LinearLayout>(R.id.sibInstallGoogleGames).visibility = View.GONE

            // The flag defaults to false, so with no stored value the manual branch below is
            // taken. When true, sign-in starts with no tap and the progress text replaces the
            // button.
            if (PreferenceManager.getDefaultSharedPreferences(application).getBoolean("is_policy_accepted", false)) {
                Log.d(javaClass.name, "OnResume - Detected privacy policy accepted")
                findViewById<LinearLayout>(R.id.sibSignIn).visibility = View.GONE
                findViewById<TextView>(R.id.txtCreateYourProfile).visibility = View.GONE
                findViewById<TextView>(R.id.txtProfileCreationInProgress).visibility = View.VISIBLE
                signInModel.signInClicked()
            } else {
                Log.d(javaClass.name, "onResume - Detected privacy policy not accepted")
                findViewById<LinearLayout>(R.id.sibSignIn).visibility = View.VISIBLE
                findViewById<TextView>(R.id.txtCreateYourProfile).visibility = View.VISIBLE
                findViewById<TextView>(R.id.txtProfileCreationInProgress).visibility = View.GONE
            }

        } else {
            Log.d(javaClass.name, "OnResume - Detected Google Games not installed")
            findViewById<TextView>(R.id.txtInstallGoogleGames).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.sibInstallGoogleGames).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.sibSignIn).visibility = View.GONE
            findViewById<TextView>(R.id.txtCreateYourProfile).visibility = View.GONE
            findViewById<TextView>(R.id.txtProfileCreationInProgress).visibility = View.GONE
        }
    }

    override val model: AbstractSignInViewModel get() = signInModel


    private fun showError(event: Event<String>?) {
        // A null event or null content from getContentIfNotHandled shows nothing.
        event?.getContentIfNotHandled()?.let { message ->
            Log.d(javaClass.name, "Error snack bar displayed. Error: $message")
            Snackbar.make(findViewById<RelativeLayout>(R.id.rlRoot), message, Snackbar.LENGTH_LONG).show()
        }
    }

    private fun openPolicy(event: Event<Any>?) {
        event?.let {
            // Only an event not yet handled adds the popup, so a recreated activity does not open it again.
            if (it.handleIfNotHandled()) {
                Log.d(javaClass.name, "Displaying privacy policy acceptance screen")
                supportFragmentManager.beginTransaction().add(R.id.rlPopupContainer, PrivacyPolicyFragment.newFragment()).commit()
            }
        }
    }

    private fun finishSignIn(event: Event<Any>?) {
        // Any non-null event finishes the activity; its content and handled state are not checked.
        event?.let {
            finish()
        }
    }
}
