/*
 * Covers sign-in from both the launcher and the sign-in screen against the local EtgServer. The
 * cases are silent sign-in, server refusal codes, Play Games missing, the privacy policy popup,
 * extra Google permissions and re-login after a session expires. The app keeps its sign-in state
 * in statics, so freshProcess clears that state and the server's refusal before each test, and
 * closeScreens destroys every activity the test built. Helpers drain started Intents from the
 * application shadow into started, count the SignUser and RegisterFcmToken requests the server
 * logged, and wait for a request with a given request code.
 */
package com.tallerel.easytradegame.ui.signin

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.preference.PreferenceManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.tallerel.easytradegame.AppRunner
import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.TestHost
import com.tallerel.easytradegame.data.fcm.MessagingService
import com.tallerel.easytradegame.data.rest.RESTInterface
import com.tallerel.easytradegame.domain.localization.LocalizationRepository
import com.tallerel.easytradegame.ui.view.AbstractSignInActivity
import com.tallerel.easytradegame.ui.view.launcher.LauncherActivity
import com.tallerel.easytradegame.ui.view.main.MainActivity
import com.tallerel.easytradegame.ui.view.signin.SignInActivity
import com.tallerel.easytradegame.ui.viewmodel.AbstractSignInViewModel
import com.tallerel.easytradegame.ui.viewmodel.signin.popups.PrivacyPolicyViewModel
import etgserver.EtgServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.android.inject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** Jobs J02-J07: launcher silent sign-in, the sign-in screen, Play Games install, policy popup, extra permissions, re-login. */
@RunWith(AppRunner::class)
class SignInJobsTest {
    /**
     * Getters, so each use reads the current application and the REST client Koin holds now.
     */
    private val app get() = TestHost.app
    private val rest get() = app.inject<RESTInterface>().value
    /**
     * Every controller a test builds is kept here so that closeScreens can destroy it.
     */
    private val screens = ArrayList<ActivityController<*>>()
    /**
     * Reading started Intents consumes them from the shadow, so they are kept here for later
     * checks.
     */
    private val started = ArrayList<Intent>()

    @Before
    fun freshProcess() {
        // The sign-in state the app keeps in statics lives as long as its process; each test is a new start.
        AbstractSignInViewModel.googleAccount = null
        AbstractSignInViewModel.isUserLoggedIn = false
        AbstractSignInViewModel.isGoogleGamesInstalled = false
        AbstractSignInActivity.signInFlowStarted = false
        AbstractSignInActivity.deferredPermissionRequestResult = null
        // null turns the server's SignUser refusal off.
        EtgServer.refuseSignUser(null)
    }

    @After
    fun closeScreens() {
        EtgServer.refuseSignUser(null)
        // runCatching keeps one screen that is already destroyed from stopping the others.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
    }

    /**
     * playGames = false prepares a device without Play Games installed.
     */
    private fun device(playGames: Boolean = true) { TestHost.prepareDevice(playGames) }

    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { screens += it }.setup().get()

    /**
     * Drains newly started Intents into started and returns the whole list, so Intents seen
     * earlier still count.
     */
    private fun startedActivities(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toCollection(started)
    private fun opened(type: Class<*>) = startedActivities().any { it.component?.className == type.name }

    /** The Intent [activity] started for [requestCode] (its result goes back with that code: the filter-equal sign-in Intents share one). */
    private fun requestedFor(activity: Activity, requestCode: Int): Intent {
        var intent: Intent? = null
        TestHost.waitUntil("a request $requestCode") {
            // Each check consumes one pending request, so requests with other codes are dropped.
            intent = shadowOf(activity).nextStartedActivityForResult?.takeIf { it.requestCode == requestCode }?.intent
            intent != null
        }
        return intent!!
    }

    /** SignUser requests with the auth code of the app's Google account (apps of earlier tests may still sign in). */
    private fun signUsers() = AbstractSignInViewModel.googleAccount!!.serverAuthCode!!.let { code ->
        assertTrue(code.startsWith("auth-"))
        // Only requests carrying this account's code count, so sign-ins left over from earlier
        // tests' apps are excluded.
        EtgServer.restRequests.count { it.first == "SignUser" && it.second.get("googleServerAuthCode")?.asString == code }
    }
    /**
     * A null token matches any token registered for the session.
     */
    private fun fcmTokenRegistered(session: String?, token: String? = null) = EtgServer.restRequests.any { (name, body) ->
        name == "RegisterFcmToken" && body.get("sessionId").asString == session && (token == null || body.get("fcmToken").asString == token)
    }
    /**
     * commit stores the flag synchronously, before any screen reads it.
     */
    private fun acceptPolicy() = PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean(PrivacyPolicyViewModel.KEY_IS_POLICY_ACCEPTED, true).commit()
    private fun visibility(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility

    @Test
    fun launcherSignsInSilentlyAndOpensMain() {
        device()
        val launcher = open(LauncherActivity::class.java)
        TestHost.waitUntil("the main screen") { opened(MainActivity::class.java) }
        // Silent sign-in sends exactly one SignUser.
        assertEquals(1, signUsers())
        assertTrue(rest.sessionId in EtgServer.sessions)
        assertTrue(AbstractSignInViewModel.isUserLoggedIn)
        assertTrue(launcher.isFinishing)
        TestHost.waitUntil("the FCM token registered") { fcmTokenRegistered(rest.sessionId) }
    }

    @Test
    fun launcherOpensSignInScreenWhenServerRefusesSilentSignIn() {
        device()
        EtgServer.refuseSignUser(40110)
        val launcher = open(LauncherActivity::class.java)
        TestHost.waitUntil("the sign-in screen") { opened(SignInActivity::class.java) }
        assertEquals("silent-only sign-in does not retry", 1, signUsers())
        assertTrue(launcher.isFinishing)
        assertNull(rest.sessionId)
        assertFalse(AbstractSignInViewModel.isUserLoggedIn)
        assertFalse(opened(MainActivity::class.java))
    }

    @Test
    fun launcherWithoutPlayGamesLeadsToInstallButtonAndStorePage() {
        device(playGames = false)
        open(LauncherActivity::class.java)
        TestHost.waitUntil("the sign-in screen") { opened(SignInActivity::class.java) }
        // The sign-in screen is built from the Intent the launcher started.
        val signIn = open(SignInActivity::class.java, startedActivities().first { it.component?.className == SignInActivity::class.java.name })
        assertEquals(View.VISIBLE, visibility(signIn, R.id.txtInstallGoogleGames))
        assertEquals(View.VISIBLE, visibility(signIn, R.id.sibInstallGoogleGames))
        assertEquals(View.GONE, visibility(signIn, R.id.sibSignIn))
        signIn.findViewById<View>(R.id.sibInstallGoogleGames).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.play.games",
            startedActivities().last { it.action == Intent.ACTION_VIEW }.dataString)
        // Back from the store with Play Games installed: the sign-in button instead.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.play.games"
            applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.play.games" }
        })
        // Pause and resume make the screen check for Play Games again now that the package is
        // installed.
        screens.last().pause().resume()
        assertEquals(View.GONE, visibility(signIn, R.id.sibInstallGoogleGames))
        assertEquals(View.VISIBLE, visibility(signIn, R.id.sibSignIn))
    }

    @Test
    fun signInScreenSignsInAutomaticallyOncePolicyAccepted() {
        device()
        acceptPolicy()
        val signIn = open(SignInActivity::class.java)
        // With the policy already accepted, the screen shows profile creation in progress instead
        // of the sign-in button.
        assertEquals(View.VISIBLE, visibility(signIn, R.id.txtProfileCreationInProgress))
        assertEquals(View.GONE, visibility(signIn, R.id.sibSignIn))
        TestHost.waitUntil("the main screen") { opened(MainActivity::class.java) }
        assertTrue(signIn.isFinishing)
        assertEquals(1, signUsers())
        assertTrue(rest.sessionId in EtgServer.sessions)
    }

    @Test
    fun signInButtonShowsPolicyPopupFirstAndAcceptSignsIn() {
        device()
        val screen = Robolectric.buildActivity(SignInActivity::class.java).also { screens += it }.setup()
        // The lambda reads the popup anew each time, because recreate replaces the activity and
        // its fragment manager.
        val popup = { screen.get().supportFragmentManager.findFragmentById(R.id.rlPopupContainer) }
        screen.get().findViewById<View>(R.id.tvTerms).performClick()
        TestHost.waitUntil("the policy popup from the link") { popup()?.view != null }
        popup()!!.requireView().findViewById<View>(R.id.ivClose).performClick()
        TestHost.idle()
        assertNull(popup())
        // Recreated as a rotation does, the closed popup stays closed. The new window needs a frame at once, so the
        // host's frames run without delay meanwhile.
        ShadowChoreographer.setFrameDelay(Duration.ZERO)
        ShadowChoreographer.setPaused(false)
        TestHost.idle()
        screen.recreate()
        ShadowChoreographer.setPaused(true)
        // Afterwards the frames are paused again with a 15 ms delay.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(15))
        TestHost.idle()
        assertNull(popup())
        val signIn = screen.get()
        assertEquals(View.VISIBLE, visibility(signIn, R.id.txtCreateYourProfile))
        signIn.findViewById<View>(R.id.sibSignIn).performClick()
        TestHost.waitUntil("the policy popup") { popup()?.view != null }
        val page = popup()!!.requireView().findViewById<WebView>(R.id.wvPolicy)
        // The policy page URL carries the app's current culture.
        assertEquals("http://127.0.0.1:27080/policy?culture=" + LocalizationRepository.getLocalizationCulture(app),
            shadowOf(page).lastLoadedUrl)
        assertNull("no sign-in before the policy is accepted", AbstractSignInViewModel.googleAccount)
        popup()!!.requireView().findViewById<View>(R.id.tvAccept).performClick()
        // Accepting stores the flag that lets later starts sign in without the popup.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(PrivacyPolicyViewModel.KEY_IS_POLICY_ACCEPTED, false))
        TestHost.waitUntil("the main screen") { opened(MainActivity::class.java) && popup() == null }
        assertTrue(signIn.isFinishing)
        assertTrue(rest.sessionId in EtgServer.sessions)
        // The policy page may finish loading after the popup has closed
        shadowOf(page).webViewClient.onPageFinished(page, shadowOf(page).lastLoadedUrl)
    }

    @Test
    fun signInRefusedByServerShowsMessageAndScreenStays() {
        device()
        acceptPolicy()
        EtgServer.refuseSignUser(40100)
        val signIn = open(SignInActivity::class.java)
        TestHost.waitUntil("the error message") {
            signIn.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString() == "Sign-in refused"
        }
        assertEquals("three tries before the error", 3, signUsers())
        assertFalse(signIn.isFinishing)
        assertFalse(opened(MainActivity::class.java))
        assertFalse(AbstractSignInViewModel.isUserLoggedIn)
    }

    /** The sign-in screen once a log-in asked by 40110 has asked for extra permissions: the screen and the request. */
    private fun askedForExtraPermissions(): Pair<SignInActivity, Intent> {
        device()
        acceptPolicy()
        // What the player grants at Google's screen: the Games scope only (nothing granted on this device yet).
        val gamesOnly = GoogleSignIn.getClient(app, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
            .requestServerAuthCode("local").build()).signInIntent
        EtgServer.refuseSignUser(40110)
        val signIn = open(SignInActivity::class.java)
        // The first sign-in is refused with 40110, which makes the screen ask for a log-in.
        requestedFor(signIn, AbstractSignInActivity.REQUEST_CODE_SIGN_IN)
        // The refusal is turned off before the result, so the next SignUser can succeed.
        EtgServer.refuseSignUser(null)
        shadowOf(signIn).callOnActivityResult(AbstractSignInActivity.REQUEST_CODE_SIGN_IN, Activity.RESULT_OK, gamesOnly)
        // The result makes the app request extra permissions; the screen and that request are
        // returned.
        return signIn to requestedFor(signIn, AbstractSignInActivity.REQUEST_EXTRA_PERMISSIONS)
    }

    @Test
    fun logInAskedBy40110WithAccountLackingProfileAndEmailRequestsExtraPermissions() {
        val (signIn, consent) = askedForExtraPermissions()
        // The consent request itself is passed back as an OK result.
        shadowOf(signIn).callOnActivityResult(AbstractSignInActivity.REQUEST_EXTRA_PERMISSIONS, Activity.RESULT_OK, consent)
        val permissions = AbstractSignInActivity.deferredPermissionRequestResult!!
        // The permission result is completed with true.
        assertTrue(permissions.isCompleted && permissions.getCompleted())
        assertEquals("local.player@example.com", GoogleSignIn.getLastSignedInAccount(app)!!.email)
        TestHost.waitUntil("the main screen") { opened(MainActivity::class.java) }
        assertTrue(rest.sessionId in EtgServer.sessions)
    }

    @Test
    fun extraPermissionsCancelledCountAsRefused() {
        val (signIn, _) = askedForExtraPermissions()
        shadowOf(signIn).callOnActivityResult(AbstractSignInActivity.REQUEST_EXTRA_PERMISSIONS, Activity.RESULT_CANCELED, null)
        val permissions = AbstractSignInActivity.deferredPermissionRequestResult!!
        // A cancelled request with no data completes the result with false.
        assertTrue(permissions.isCompleted && !permissions.getCompleted())
    }

    @Test
    fun expiredSessionWithReSignInRefusedAsksForLogInAndReplaysWaitingRequest() {
        device()
        val launcher = open(LauncherActivity::class.java)
        TestHost.waitUntil("the main screen") { opened(MainActivity::class.java) }
        // This is the session from before expiry; the replayed token must use a different one.
        val expired = rest.sessionId
        TestHost.waitUntil("the FCM token registered") { fcmTokenRegistered(expired) }
        // The session expires and the silent re-sign-in (SignInInterceptor) is refused with 40102: a new FCM token must wait.
        EtgServer.expireAllSessions()
        EtgServer.refuseSignUser(40102)
        // A new FCM token triggers RegisterFcmToken on the expired session, and that request has
        // to wait for a new sign-in.
        Robolectric.buildService(MessagingService::class.java).create().get().onNewToken("token-after-expiry")
        // 40102 reaches the app: the sign-in screen still up (here the launcher, which Robolectric keeps after finish) asks for the log-in.
        val logIn = requestedFor(launcher, AbstractSignInActivity.REQUEST_CODE_SIGN_IN)
        EtgServer.refuseSignUser(null)
        // The log-in request is passed back as an OK result, now that the server signs users in
        // again.
        shadowOf(launcher).callOnActivityResult(AbstractSignInActivity.REQUEST_CODE_SIGN_IN, Activity.RESULT_OK, logIn)
        TestHost.waitUntil("the token replayed with the new session") {
            // The waiting token registration is sent again with the new session.
            rest.sessionId != expired && fcmTokenRegistered(rest.sessionId, "token-after-expiry")
        }
        assertTrue(rest.sessionId in EtgServer.sessions)
    }
}
