/*
 * Drives the main screen end to end under Robolectric. openMain signs in through the launcher
 * against the local EtgServer, starts MainActivity from the Intent the launcher started, and waits
 * for the first balance. The tests then click drawer and tip views and check texts, started
 * Intents, loaded web pages, server requests and logged events. Every test calls openMain first:
 * it resets the device, server, events and preferences and sets screen and main, which all the
 * view helpers read. Sign-in, texts and status arrive asynchronously, so checks wait through
 * TestHost.waitUntil, and exitStatusOf turns System.exit into a returned code so that app restarts
 * can be checked.
 */
package com.tallerel.easytradegame.ui.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.facebook.appevents.AppEventsLogger
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.games.Games
import com.google.android.gms.games.GamesClient
import com.tallerel.easytradegame.AppRunner
import com.tallerel.easytradegame.EasyTradeGameApp
import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.TestHost
import com.tallerel.easytradegame.data.rest.RESTInterface
import com.tallerel.easytradegame.domain.config.ConfigRepository
import com.tallerel.easytradegame.domain.localization.LocalizationRepository
import com.tallerel.easytradegame.ui.view.launcher.LauncherActivity
import com.tallerel.easytradegame.ui.view.main.MainActivity
import com.tallerel.easytradegame.ui.view.main.charts.ChartsFragment
import com.tallerel.easytradegame.ui.view.main.popups.languagechooser.LanguageChooserFragment
import com.tallerel.easytradegame.ui.view.main.webviews.WebViewFragment
import com.tallerel.easytradegame.ui.viewmodel.AbstractSignInViewModel
import de.hdodenhof.circleimageview.CircleImageView
import etgserver.EtgServer
import etgserver.Game
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.security.Permission
import java.time.Duration

/** Jobs J08-J27: the main screen, from the launcher's silent sign-in against the stand-in server (a fresh player). */
@RunWith(AppRunner::class)
class MainScreenJobsTest : KoinComponent {
    /**
     * Set by openMain; the controller lets a test take the activity through pause, stop and
     * destroy.
     */
    private lateinit var screen: ActivityController<MainActivity>
    private lateinit var main: MainActivity
    /**
     * Holds the texts the app fetched from the server; openMain compares one of them to inviteText
     * to know the texts have arrived.
     */
    private val localization by inject<LocalizationRepository>()
    private val rest by inject<RESTInterface>()
    /**
     * The English invite text from the server's game data, used both as the loaded-texts signal
     * and as the expected share text.
     */
    private val inviteText = Game.EN.getValue("label_invite_text")

    /**
     * Each pair is stored as a string preference before the launcher starts, so sign-in and the
     * first screen see it; for example, openMain("localization_culture" to "es_ES") gives the
     * drawer the Spanish flag.
     */
    private fun openMain(vararg prefs: Pair<String, String>) {
        TestHost.prepareDevice()
        EtgServer.reset()
        AppEventsLogger.loggedEvents.clear()
        // commit writes synchronously, so the values are stored before the launcher reads them.
        PreferenceManager.getDefaultSharedPreferences(TestHost.app).edit().apply { prefs.forEach { putString(it.first, it.second) } }.commit()
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        TestHost.waitUntil("sign-in and the server's texts") {
            // peek leaves the Intent in place, so it can be taken once below.
            shadowOf(launcher).peekNextStartedActivity() != null && localization.localization["label_invite_text"] == inviteText
        }
        // nextStartedActivity consumes the launcher's Intent, and MainActivity is built from it as
        // the system would start it.
        screen = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup()
        main = screen.get()
        // A non-empty balance text marks the first status pushed by the server.
        TestHost.waitUntil("the first status") { text(R.id.tvBalancePositive).isNotEmpty() }
    }


    companion object {
        /** The server is up before any app starts (the app fetches its texts from it at start). */
        @BeforeClass @JvmStatic
        fun startServer() = TestHost.startServer()
    }

    /**
     * The !! makes a missing view fail at once rather than later.
     */
    private fun view(id: Int): View = main.window.decorView.findViewById<View>(id)!!
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    /**
     * Idling after the click runs the work it posted to the main looper, so its effects are
     * visible to the next assertion.
     */
    private fun click(id: Int) { view(id).performClick(); TestHost.idle() }
    /**
     * findViewById may return null while the view is not yet on screen; the wait then simply
     * continues.
     */
    private fun waitText(id: Int, expected: String) = TestHost.waitUntil("'$expected'") { main.window.decorView.findViewById<TextView>(id)?.text?.toString() == expected }

    /** Plays the drawer's slide frame by frame, as the screen's drawing would (Robolectric draws no frames). */
    private fun slide(drawer: DrawerLayout, open: Boolean) = TestHost.waitUntil("the drawer open = $open") {
        // Each round moves the main looper clock on by 50 ms, and computeScroll then advances the
        // drawer's scroller to that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        drawer.computeScroll()
        drawer.isDrawerOpen(Gravity.START) == open
    }

    private fun started(what: String, match: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        // Started Intents are drained one by one until a match is found; any Intents before the
        // match are consumed and lost to later calls.
        TestHost.waitUntil(what) { generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull(match)?.also { found = it } != null }
        return found!!
    }

    /**
     * Gives the URL last loaded by each WebViewFragment, in fragment manager order, which is the
     * order the pages were opened.
     */
    private fun webPages() = main.supportFragmentManager.fragments.filterIsInstance<WebViewFragment>()
        .map { shadowOf(it.requireView().findViewById<WebView>(R.id.wvRoot)).lastLoadedUrl }

    /**
     * Collects texts depth first; Buttons count because they are TextViews, and other leaf views
     * add nothing.
     */
    private fun allTexts(v: View = main.window.decorView): List<String> =
        if (v is TextView) listOf(v.text.toString()) else if (v is ViewGroup) (0 until v.childCount).flatMap { allTexts(v.getChildAt(it)) } else emptyList()

    /** Runs [action] with System.exit turned into an exception (JDK 17 still lets a test install a SecurityManager). */
    private fun exitStatusOf(action: () -> Unit): Int? {
        var status: Int? = null
        // checkPermission allows everything, including removing this manager in finally; only
        // checkExit is intercepted.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(code: Int) { status = code; throw SecurityException("System.exit($code)") }
        })
        // An exception after an exit was seen comes from the intercepted exit and is swallowed;
        // any other exception is rethrown. The manager is always removed so later tests run
        // without it.
        try { action() } catch (e: Exception) { if (status == null) throw e } finally { System.setSecurityManager(null) }
        return status
    }

    private fun assertRestarted(status: Int?) {
        // A restart means exit status 0 plus a launcher Intent that starts a new task and clears
        // the old one.
        assertEquals(0, status)
        val restart = started("the launcher restarted") { it.component?.className == LauncherActivity::class.java.name }
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
    }

    @Test
    fun mainScreenShowsTheChartsTheAvatarAndPlayGamesPopups() {
        openMain()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.rlContainer) is ChartsFragment)
        TestHost.waitUntil("the avatar in both views") {
            // The same drawable instance must end up in both the toolbar avatar and the navigation
            // avatar.
            main.findViewById<CircleImageView>(R.id.civAvatar).drawable === main.findViewById<CircleImageView>(R.id.civNavigationAvatar).drawable
        }
        // Play Games popups are anchored to the tab strip and, as asserted next, shown at the top
        // centre.
        TestHost.waitUntil("popups over the tab strip") { GamesClient.viewForPopups === main.findViewById<View>(R.id.rlTabs) }
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, GamesClient.gravityForPopups)
        assertEquals(View.VISIBLE, view(R.id.ivBurger).visibility)
        assertEquals(View.GONE, view(R.id.ivBack).visibility)
        // Closed and opened again while the app runs, the new screen works as the first one did
        screen.pause().stop().destroy()
        // The second screen is built from the same Intent after the first is destroyed and must
        // again wire the burger and show the status.
        main = Robolectric.buildActivity(MainActivity::class.java, main.intent).setup().get()
        assertTrue(view(R.id.ivBurger).hasOnClickListeners())
        TestHost.waitUntil("the status on the recreated screen") { text(R.id.tvBalancePositive) == "Balance: $100.00" }
    }

    @Test
    fun firstStatusShowsBalanceProfitAndTheWelcomeTip() {
        openMain()
        assertEquals("Balance: $100.00", text(R.id.tvBalancePositive))
        // While the balance is positive, the negative balance text stays empty.
        assertEquals("", text(R.id.tvBalanceNegative))
        assertEquals("Profit/Loss: $0.00", text(R.id.tvProfitLossPositive))
        // The Collect button shows $100.00 for the welcome tip.
        waitText(R.id.tvCollectButton, "$100.00")
        assertTrue(allTexts().contains(localization.localization["label_welcome_title"]))
    }

    @Test
    fun burgerOpensTheDrawerWithTheStoredLanguagesFlag() {
        openMain("localization_culture" to "es_ES")
        click(R.id.ivBurger)
        val drawer = view(R.id.dlDrawer) as DrawerLayout
        slide(drawer, open = true)
        // The flag resource follows the culture stored before sign-in, es_ES.
        assertEquals(R.drawable.ic_language_flag_es, shadowOf(main.findViewById<android.widget.ImageView>(R.id.ivLanguage).drawable).createdFromResId)
        click(R.id.ivCloseNavigation)
        slide(drawer, open = false)
    }

    @Test
    fun drawerWebPagesStackUpAndBackOrBalanceTapReturnToTheCharts() {
        openMain()
        // The REST client's session id must be one the server issued.
        val session = rest.sessionId!!
        assertTrue(session in EtgServer.sessions)
        click(R.id.llClosedDeals)
        click(R.id.llTrustedBrokers)
        click(R.id.llPrivacyPolicy)
        // Three pages in the order opened: trade history and trusted brokers carry the session id
        // and culture, while the policy page carries only the culture.
        assertEquals(listOf("http://127.0.0.1:27080/trade-history?sessionId=$session&culture=en_US",
            "http://127.0.0.1:27080/trusted-brokers?sessionId=$session&culture=en_US",
            "http://127.0.0.1:27080/policy?culture=en_US"), webPages())
        assertTrue(AppEventsLogger.loggedEvents.contains("Trusted Brokers Viewed"))
        assertEquals(View.GONE, view(R.id.ivBurger).visibility)
        // The policy WebView is kept before going back, so its client can still be called after
        // the page is left.
        val policy = main.supportFragmentManager.fragments.filterIsInstance<WebViewFragment>().last().requireView().findViewById<WebView>(R.id.wvRoot)
        click(R.id.ivBack)
        // Three pages were stacked, and back pops only the top one.
        assertEquals(2, main.supportFragmentManager.backStackEntryCount)
        // The page left may still finish loading
        shadowOf(policy).webViewClient.onPageFinished(policy, shadowOf(policy).lastLoadedUrl)
        click(R.id.llBalanceContainer)
        // A tap on the balance clears the whole back stack and returns to the charts.
        assertEquals(0, main.supportFragmentManager.backStackEntryCount)
        assertEquals(View.VISIBLE, view(R.id.ivBurger).visibility)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.rlContainer) is ChartsFragment)
    }

    @Test
    fun backArrowRestartsTheAppWhenNoUserIsLoggedIn() {
        openMain()
        click(R.id.llPrivacyPolicy)
        AbstractSignInViewModel.isUserLoggedIn = false // the login is lost (as after a failed sign-in)
        // Back with no logged-in user exits the process with status 0 and restarts the launcher.
        assertRestarted(exitStatusOf { view(R.id.ivBack).performClick() })
        // The back stack is left at one entry: the policy page was not popped.
        assertEquals(1, main.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun deepLinkAsksTheRunningMainScreenForTrustedBrokers() {
        openMain()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:27080/trusted-brokers")).setClass(main, MainActivity::class.java)
        // A second MainActivity built for the link finishes itself, and after idling the running
        // screen opens the brokers page with its session.
        val second = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        assertTrue(second.isFinishing)
        TestHost.idle()
        assertEquals(listOf("http://127.0.0.1:27080/trusted-brokers?sessionId=${rest.sessionId}&culture=en_US"), webPages())
    }

    @Test
    fun drawerOpensPlayGamesAchievementsAndLeaderboard() {
        openMain()
        click(R.id.llAchievements)
        // nextStartedActivityForResult consumes the request, so each button's request is read
        // right after its click.
        val achievements = shadowOf(main).nextStartedActivityForResult
        assertEquals(Games.ACTION_VIEW_ACHIEVEMENTS, achievements.intent.action)
        assertEquals(MainActivity.REQUEST_CODE_ACHIEVEMENTS, achievements.requestCode)
        click(R.id.llLeaderboard)
        val leaderboard = shadowOf(main).nextStartedActivityForResult
        assertEquals(Games.ACTION_VIEW_LEADERBOARD, leaderboard.intent.action)
        // The leaderboard id comes from the app's config.
        assertEquals(ConfigRepository().config.leaderBoardId, leaderboard.intent.getStringExtra(Games.EXTRA_LEADERBOARD_ID))
        assertEquals(MainActivity.REQUEST_CODE_LEADERBOARD, leaderboard.requestCode)
    }

    @Test
    fun inviteSharesTheServersCodeInAnAppsFlyerLink() {
        openMain()
        click(R.id.llInvite)
        val share = started("the invite share sheet") { it.action == Intent.ACTION_SEND }
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        // The text is the invite text, a line break, then a link whose invite code is ETG followed
        // by six hex digits.
        assertTrue(text, text.startsWith("$inviteText\n") && Regex("invite_code=ETG[0-9A-F]{6}").containsMatchIn(text))
        // Exactly one invite registration reaches the server.
        assertEquals(1, EtgServer.restRequests.count { it.first == "EtgRegisterUserInvite" })
        assertTrue(AppEventsLogger.loggedEvents.contains("App Invite Sent"))
    }

    @Test
    fun inviteCodeRefusedByTheServerShowsItsMessage() {
        openMain()
        // The server answers the next invite registration with this code and message, and the
        // message must then appear somewhere on screen.
        EtgServer.refuseNext("EtgRegisterUserInvite", 40050, "Invites are closed")
        click(R.id.llInvite)
        TestHost.waitUntil("the server's message") { allTexts().contains("Invites are closed") }
    }

    @Test
    fun languageChoiceStoresTheCultureLoadsItsTextsAndRestartsTheApp() {
        openMain()
        click(R.id.llLanguage)
        val chooser = main.supportFragmentManager.fragments.filterIsInstance<LanguageChooserFragment>().single()
        val list = chooser.requireView().findViewById<RecyclerView>(R.id.rvList)
        // The list fills asynchronously, and two rows mean both languages are listed.
        TestHost.waitUntil("the languages") { list.childCount == 2 }
        assertEquals(listOf("English", "Español"), allTexts(list))
        val status = exitStatusOf {
            list.getChildAt(1).performClick()
            // This wait never succeeds by itself: it runs posted work until the app's exit throws
            // out of it. Anything the wait throws without an exit is rethrown by exitStatusOf.
            TestHost.waitUntil("the restart") { false }
        }
        assertRestarted(status)
        // The chosen culture is stored, the texts are requested again for it, and the Spanish
        // label replaces the English one.
        assertEquals("es_ES", LocalizationRepository.getLocalizationCulture(TestHost.app))
        assertEquals("es_ES", EtgServer.lastRequest("GetLocalizationItems")!!.get("culture").asString)
        assertEquals(Game.ES["label_up"], localization.localization["label_up"])
    }

    @Test
    fun inviteeTipShowsTheBonusFromTheInvitingFriend() {
        openMain(EasyTradeGameApp.KEY_INVITE_CODE to "ETGFRIEND")
        // The invite code stored before the launcher starts is sent with SignUser.
        assertEquals("ETGFRIEND", EtgServer.lastRequest("SignUser")!!.get("inviteCode").asString)
        waitText(R.id.tvCollectButton, "$100.00")
        // After the welcome tip, a pushed status brings the invitee tip with the friend's $25.00.
        EtgServer.pushStatus()
        waitText(R.id.tvDescription, "Collect $25.00 from your friend who invited you to this wonderful game!")
    }

    @Test
    fun lowBalanceTipAsksForMoneyAndSharingTheTextBringsTheShareBonusTip() {
        openMain()
        // A balance of 3.0 pushed as status brings the low-balance tip.
        EtgServer.balance = 3.0
        EtgServer.pushStatus()
        waitText(R.id.tvLowBalanceTitle, "Need more money?")
        assertEquals("You balance is getting low. Share Markets Game to get $50.00\n\nBalance: $3.00", text(R.id.tvLowBalanceDescription))
        assertEquals(View.VISIBLE, view(R.id.llShareViaFB).visibility)
        click(R.id.tvShare)
        assertEquals(inviteText, started("the share sheet") { it.action == Intent.ACTION_SEND }.getStringExtra(Intent.EXTRA_TEXT))
        waitText(R.id.tvDescription, "Collect $50.00 for sharing this wonderful game with your friends!")
        // The server records exactly one share event, with value 1.
        assertEquals(listOf(1), EtgServer.sharedEvents)
    }

    @Test
    fun facebookShareFromTheLowBalanceTipRegistersAndTheNextLowBalanceTipInvites() {
        openMain()
        EtgServer.balance = 3.0
        EtgServer.pushStatus()
        waitText(R.id.tvLowBalanceTitle, "Need more money?")
        click(R.id.llShareViaFB)
        val dialog = shadowOf(main).nextStartedActivityForResult
        assertEquals(ShareDialog.REQUEST_CODE, dialog.requestCode)
        // The shared link ends in 1, 2 or 3.
        assertTrue(dialog.intent.getStringExtra(Intent.EXTRA_TEXT)!!.matches(Regex("http://127.0.0.1:27080/share/[123]")))
        // An OK result from the share dialog makes the app register the share, and the server adds
        // the bonus: 3 + 50 gives 53.
        shadowOf(main).receiveResult(dialog.intent, Activity.RESULT_OK, Intent())
        TestHost.waitUntil("the share registered") { EtgServer.sharedEvents == listOf(1) }
        TestHost.waitUntil("the share bonus") { EtgServer.balance == 53.0 }
        EtgServer.balance = 3.0
        EtgServer.pushStatus()
        // After a share has been registered, the next low-balance tip has the other title, hides
        // the share button and invites friends instead.
        waitText(R.id.tvLowBalanceTitle, "Your Balance is Low!")
        assertEquals(View.GONE, view(R.id.llShareViaFB).visibility)
        click(R.id.tvShare)
        started("the invite share sheet") { it.action == Intent.ACTION_SEND && it.getStringExtra(Intent.EXTRA_TEXT)!!.contains("invite_code=ETG") }
    }
}
