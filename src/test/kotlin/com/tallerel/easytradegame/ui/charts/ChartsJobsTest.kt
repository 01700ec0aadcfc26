/*
 * UI tests of the charts screen under Robolectric, each built through ChartsScreen. ChartsScreen
 * resets the device and EtgServer and optionally records deals already played. It launches
 * LauncherActivity and builds MainActivity from the intent that activity starts. It then waits for
 * a live proposal. It gives tests views by id, flattened texts of view trees, tab, popup and tip
 * lookups, and capture of share intents. Its helpers open a deal, or move EtgServer's BTCUSD price
 * and close at an expected payout. Tests click through ChartsScreen.click, which idles after each
 * click, then check views and what EtgServer and AppEventsLogger recorded.
 */
package com.tallerel.easytradegame.ui.charts

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.MeasureSpec
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.appevents.AppEventsLogger
import com.tallerel.easytradegame.AppRunner
import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.TestHost
import com.tallerel.easytradegame.data.App
import com.tallerel.easytradegame.ui.view.PopupFragment
import com.tallerel.easytradegame.ui.view.launcher.LauncherActivity
import com.tallerel.easytradegame.ui.view.main.MainActivity
import com.tallerel.easytradegame.ui.view.main.webviews.WebViewFragment
import com.tallerel.easytradegame.ui.view.views.SpotsChart
import etgserver.EtgServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.RunnableScheduledFuture
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * The charts screen reached the app's own way (silent sign-in on LauncherActivity, then MainActivity, which pushes
 * ChartsFragment) against a fresh stand-in server whose player has played [deals] deals.
 */
internal class ChartsScreen(deals: Int = 0) {
    /**
     * Set once in init, to the MainActivity built from the launcher's intent.
     */
    val main: MainActivity

    init {
        TestHost.prepareDevice()
        EtgServer.reset()
        // Cleared so that assertions on logged events see only what happens after this point.
        AppEventsLogger.loggedEvents.clear()
        // Recorded before the app starts, so the screen opens with that playing history already in
        // place.
        if (deals > 0) EtgServer.record(deals)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Robolectric only records the intent LauncherActivity starts. It is peeked here and then
        // used to build MainActivity by hand.
        TestHost.waitUntil("the main screen") { shadowOf(launcher).peekNextStartedActivity() != null }
        main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        // An enabled Up button and a non-blank rate show that the first open-trade proposal has
        // arrived.
        waitFor("live proposals") { view<View>(R.id.rlUp).isEnabled && text(R.id.tvRate).isNotBlank() }
    }

    fun <T : View> view(id: Int): T = main.findViewById(id)
    fun text(id: Int) = view<TextView>(id).text.toString()
    fun click(id: Int) = click(view<View>(id))
    /**
     * Asserts that a click listener handled the click, then lets queued work run.
     */
    fun click(v: View) { assertTrue(v.performClick()); TestHost.idle() }
    // Long enough for the app's own market-closed monitor to resubscribe when a push subscription got lost
    fun waitFor(what: String, ms: Long = 45000, condition: () -> Boolean) = TestHost.waitUntil(what, ms, condition)
    /**
     * The resource id the shown drawable was created from, or null when the ImageView shows
     * nothing.
     */
    fun icon(v: View) = (v as ImageView).drawable?.let { shadowOf(it).createdFromResId }

    /**
     * The direct children of llTabs, one view per tab slot.
     */
    val tabs get() = children(view(R.id.llTabs))
    /**
     * The topmost PopupFragment, skipping WellDoneFragment. That popup is reached by name through
     * popup(name).
     */
    val popup get() = main.supportFragmentManager.fragments.lastOrNull { it is PopupFragment<*> && it.javaClass.simpleName != "WellDoneFragment" }
    fun popup(name: String) = main.supportFragmentManager.fragments.lastOrNull { it.javaClass.simpleName == name }
    /**
     * Spotlight tips are direct children of the window's decor view, found by simple class name.
     */
    val tips get() = children(main.window.decorView as ViewGroup).filter { it.javaClass.simpleName == "SpotlightView" }
    fun screen() = texts(main.window.decorView)
    /**
     * Drains the started-activity queue and returns the first ACTION_SEND intent, or null if there
     * is none. Intents taken before it are dropped.
     */
    fun shared(): Intent? = generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_SEND }
    /**
     * Facebook sharing starts an activity for a result, so this polls the for-result queue until
     * an ACTION_SEND intent appears.
     */
    fun facebookDialog(): Intent {
        var dialog: Intent? = null
        waitFor("the Facebook dialog") {
            dialog = generateSequence { shadowOf(main).nextStartedActivityForResult }.map { it.intent }.firstOrNull { it.action == Intent.ACTION_SEND }
            dialog != null
        }
        return dialog!!
    }
    /**
     * Clicks the first tip, one at a time, for up to five rounds. Rounds with no tip left do
     * nothing.
     */
    fun clearTips() = repeat(5) { tips.firstOrNull()?.let(::click) }

    /** Waits until the app's background executor repeats only the chart's timer and the market-closed monitor of the one tab. */
    fun waitForRepeatingTasksOfOneTab() = waitFor("the repeating tasks of one tab") {
        (1..3).all { Thread.sleep(5); executor.queue.count { it is RunnableScheduledFuture<*> && it.isPeriodic && !it.isCancelled } == 2 }
    }
    /**
     * The app's ScheduledExecutorService named background, cast so its queue can be read.
     */
    private val executor = App.get<ScheduledExecutorService>("background") as ScheduledThreadPoolExecutor

    /** The popup's list rows, all laid out. */
    fun rows(): List<View> {
        // Uses the topmost popup's list and throws if no popup is shown.
        val list = popup!!.requireView().findViewById<RecyclerView>(R.id.rvList)
        waitFor("the popup's list") { (list.adapter?.itemCount ?: 0) > 0 }
        // A RecyclerView only creates rows once it is measured and laid out. At 1080x6000, the
        // rows that fit exist as children to read.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(6000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
        return children(list)
    }

    /**
     * The first row whose flattened text starts with the given text. Product rows read as name, "
     * | ", then the spot.
     */
    fun row(text: String) = rows().first { texts(it).startsWith(text) }

    fun openDeal(up: Boolean = true) {
        // Waits for the chosen direction's button to be enabled. The close buttons then showing
        // means the ticket has become a deal tab.
        waitFor("a proposal") { view<View>(if (up) R.id.rlUp else R.id.rlDown).isEnabled }
        click(if (up) R.id.rlUp else R.id.rlDown)
        waitFor("the deal tab") { view<View>(R.id.llCloseDealButtons).visibility == VISIBLE }
    }

    /** The selected deal tab's payout once the price has moved by [factor], then a click on Close. */
    fun closeAt(factor: Double, payout: String) {
        // payout is a regex fragment, so "9\\.50" matches the first tab reading "Bitcoin | $9.50".
        // Close must also be enabled before the click.
        EtgServer.movePrice("BTCUSD", factor)
        waitFor("a payout of $payout") { texts(tabs[0]).matches(Regex("Bitcoin \\| \\$$payout")) && view<View>(R.id.rlClose).isEnabled }
        click(R.id.rlClose)
    }

    companion object {
        fun children(v: ViewGroup) = (0 until v.childCount).map { v.getChildAt(it) }
        /**
         * Flattens a view tree to text. Views that are not VISIBLE give nothing and blank parts
         * are dropped. The rest are joined with " | " in child order, so a tab showing Bitcoin and
         * $5.00 gives "Bitcoin | $5.00".
         */
        fun texts(v: View): String = when {
            v.visibility != VISIBLE -> ""
            v is TextView -> v.text.toString()
            v is ViewGroup -> children(v).map(::texts).filter { it.isNotBlank() }.joinToString(" | ")
            else -> ""
        }
    }
}

/**
 * Each test builds its own ChartsScreen, which resets the device and EtgServer, so the tests carry
 * no state between them.
 */
@RunWith(AppRunner::class)
class ChartsJobsTest {

    @Test
    fun tabStripShowsTicketAndEmptyTabsAndTheNewTabFlowAddsASelectedTicket() {
        val s = ChartsScreen()
        // A fresh player has three slots: the Bitcoin ticket at $5.00, a plus slot for a new tab,
        // and a locked slot.
        assertEquals(3, s.tabs.size)
        assertEquals("Bitcoin | $5.00", ChartsScreen.texts(s.tabs[0]))
        assertTrue(s.tabs[0].isSelected)
        assertEquals(listOf(R.drawable.ic_plus, R.drawable.ic_lock_alt), s.tabs.drop(1).map { s.icon(it) })
        // The plus slot opens a product list and then a risk list. Picking EUR/USD and then $10.00
        // adds a ticket.
        s.click(s.tabs[1])
        s.click(s.row("EUR/USD"))
        s.click(s.row("$10.00"))
        // There are still three slots: the new ticket takes the plus slot's place, ahead of the
        // locked one.
        s.waitFor("the new ticket tab") { s.tabs.size == 3 && ChartsScreen.texts(s.tabs[1]) == "EUR/USD | $10.00" }
        assertEquals(listOf(false, true), s.tabs.take(2).map { it.isSelected })
        assertEquals(R.drawable.ic_lock_alt, s.icon(s.tabs[2]))
        assertEquals("EUR/USD", s.text(R.id.tvProductButton))
        s.click(s.tabs[0])
        assertTrue(s.tabs[0].isSelected)
        assertEquals("Bitcoin", s.text(R.id.tvProductButton))
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    fun chartShowsSpotsCurrentRateAndTheDealLines() {
        val s = ChartsScreen()
        val chart = s.view<SpotsChart>(R.id.scChart)
        // More than ten chart entries and a current-spot label mean the snapshot and the live
        // spots have been drawn.
        s.waitFor("spots on the chart") { (chart.data?.entryCount ?: 0) > 10 && s.text(R.id.tvCurrentSpotLabel).isNotBlank() }
        assertTrue(s.text(R.id.tvRate).matches(Regex("Rate: [\\d,]+\\.\\d\\d")))
        // Each plotted price lies between 30000 and 60000.
        assertTrue(chart.data!!.dataSets.single().entries.all { it.y in 30000f..60000f })
        s.openDeal()
        val deal = EtgServer.openDeals.single()
        // An open deal adds two right-axis limit lines: the strike, solid and as thick as the
        // price line, and then the payback rate, dashed.
        s.waitFor("the deal lines") { chart.axisRight.limitLines.size == 2 }
        val (open, payback) = chart.axisRight.limitLines
        assertEquals(listOf(deal.strike.toFloat(), deal.paybackSpotRate.toFloat()), listOf(open.limit, payback.limit))
        assertNull(open.dashPathEffect)
        assertEquals("as thick as the price line", chart.data!!.dataSets.single().lineWidth, open.lineWidth, 0.01f)
        assertTrue(payback.dashPathEffect != null)
        s.waitFor("the open spot label") { s.text(R.id.tvOpenSpotLabel).isNotBlank() }
    }

    @Test
    fun controlsShowProductRiskDurationAndTheDealCountdown() {
        val s = ChartsScreen(deals = 1)
        assertEquals("Bitcoin", s.text(R.id.tvProductButton))
        assertEquals("$5.00", s.text(R.id.tvRiskButton))
        assertEquals(R.drawable.ic_caret_down, s.icon(s.view(R.id.ivProductButton)))
        assertEquals(R.drawable.ic_lock_alt, s.icon(s.view(R.id.ivRiskButton)))
        // The duration reads 60:00 before any deal, and the countdown timer stays invisible until
        // one opens.
        assertEquals("60:00", ChartsScreen.texts(s.view(R.id.dvDuration)))
        assertEquals(View.INVISIBLE, s.view<View>(R.id.tvTimer).visibility)
        s.openDeal()
        // An open deal disables the product and risk choices and removes the product caret.
        assertTrue(!s.view<View>(R.id.tvProductButton).isEnabled && !s.view<View>(R.id.tvRiskButton).isEnabled)
        assertNull(s.icon(s.view(R.id.ivProductButton)))
        // Either 60:00 or 59:xx, since the countdown may already have ticked.
        assertTrue(ChartsScreen.texts(s.view(R.id.tvTimer)).matches(Regex("59:\\d\\d|60:00")))
        assertTrue(ChartsScreen.texts(s.view(R.id.eivExpirationInfo)), ChartsScreen.texts(s.view(R.id.eivExpirationInfo)).contains("59:"))
    }

    @Test
    fun productChooserListsCategoriesLiveSpotsAndLocksAndChangesTheProduct() {
        val s = ChartsScreen(deals = 1)
        s.click(R.id.tvProductButton)
        // Waits until five rows read as a name followed by " | " and a number, for example
        // "Bitcoin | 43,210.50".
        s.waitFor("live spots in the list") { s.rows().count { ChartsScreen.texts(it).matches(Regex(".+ \\| [\\d,.]+")) } == 5 }
        // Keeps names only, cutting everything after the first " |".
        val rows = s.rows().map { ChartsScreen.texts(it).substringBefore(" |") }
        assertEquals(listOf("Popular", "Bitcoin", "EUR/USD", "Crypto", "Bitcoin", "Ethereum", "Currencies", "EUR/USD", "GBP/USD",
            "Commodities", "Gold", "Metals", "Gold"), rows)
        // Rows with a visible lock icon. Gold sits under two categories, so it appears twice.
        assertEquals(listOf("GBP/USD", "Gold", "Gold"), s.rows().filter { it.findViewById<View>(R.id.ivLock)?.visibility == VISIBLE }
            .map { ChartsScreen.texts(it) })
        s.click(s.row("Ethereum"))
        assertNull(s.popup)
        s.waitFor("Ethereum on the ticket") { s.text(R.id.tvProductButton) == "Ethereum" && ChartsScreen.texts(s.tabs[0]) == "Ethereum | $5.00" }
        // The rate pattern starts with 2, which tells Ethereum's proposals apart from Bitcoin's
        // prices, checked above to lie between 30000 and 60000.
        s.waitFor("Ethereum's proposals") { s.text(R.id.tvRate).matches(Regex("Rate: 2,[\\d,]+\\.\\d\\d")) }
    }

    @Test
    fun riskChooserChangesTheTicketsRisk() {
        val s = ChartsScreen(deals = 2)
        s.click(R.id.tvRiskButton)
        s.click(s.row("$20.00"))
        assertNull(s.popup)
        assertEquals("$20.00", s.text(R.id.tvRiskButton))
        assertEquals("Bitcoin | $20.00", ChartsScreen.texts(s.tabs[0]))
        // The text reads "Equivalent Deal Size: <amount> Bitcoin". The amount after ": " must
        // exceed 0.04 once a $20 proposal replaces the $5 one.
        s.waitFor("a proposal for the new risk") { s.text(R.id.tvDealSize).substringAfter(": ").substringBefore(" ").toDouble() > 0.04 }
        s.openDeal()
        assertEquals(20.0, EtgServer.openDeals.single().openState.premiumAmount, 0.0)
    }

    @Test
    fun downOpensAPutDealAndThePositionsFeedTurnsTheTicketIntoADealTab() {
        val s = ChartsScreen()
        s.openDeal(up = false)
        // The REST request names the type "Put", while the opened deal stores it as optionType 1.
        assertEquals("Put", EtgServer.lastRequest("EtgOpenOptionDeal")!!["optionType"].asString)
        assertEquals(1, EtgServer.openDeals.single().optionType.toInt())
        assertTrue(AppEventsLogger.loggedEvents.contains("First deal"))
        // A deal tab shows a dollar amount in its header, so any amount matches here.
        s.waitFor("the deal tab's header") { ChartsScreen.texts(s.tabs[0]).matches(Regex("Bitcoin \\| \\$\\d+\\.\\d\\d")) }
        assertEquals(listOf(GONE, VISIBLE), listOf(R.id.ivArrowUp, R.id.ivArrowDown).map { s.tabs[0].findViewById<View>(it).visibility })
        assertTrue(s.tabs[0].isSelected)
        assertEquals(View.INVISIBLE, s.view<View>(R.id.llOpenDealButtons).visibility)
        // Waits until only the chart timer and one tab's market monitor repeat before moving the
        // price.
        s.waitForRepeatingTasksOfOneTab()
        // Closed, the deal tab turns back into the same ticket, whose Up waits for a proposal issued after the close
        val closed = System.currentTimeMillis()
        // A 2% drop on this Put is expected to show a $9.50 payout.
        s.closeAt(0.98, "9\\.50")
        s.waitFor("the ticket tab") { ChartsScreen.texts(s.tabs[0]) == "Bitcoin | $5.00" }
        s.waitForRepeatingTasksOfOneTab()
        s.openDeal()
        val reopened = EtgServer.lastRequest("EtgOpenOptionDeal")!!
        assertEquals("Call", reopened["optionType"].asString)
        // The reopened deal's spot is stamped after the close, so no proposal from before the
        // close was used.
        assertTrue(reopened["currentSpot"].asJsonObject["unixtimeMs"].asLong > closed)
        // Only the new deal is open; the first one was closed.
        assertEquals(1, EtgServer.openDeals.size)
    }

    @Test
    fun closeDealClosesItAndTheDealTabTurnsBackIntoATicketShowingSoClose() {
        val s = ChartsScreen()
        s.openDeal()
        // A 0.25% drop on a Call is expected to pay between $1.00 and $4.99, which leads to the
        // NeutralDealClosedFragment result.
        s.closeAt(0.9975, "[1-4]\\.\\d\\d")
        s.waitFor("the deal's result") { s.popup?.javaClass?.simpleName == "NeutralDealClosedFragment" }
        assertTrue(EtgServer.openDeals.isEmpty())
        val popup = ChartsScreen.texts(s.popup!!.requireView())
        assertTrue(popup, popup.contains("So Close!") && popup.contains("Risk: $5.00") && popup.contains("Payout: $"))
        s.waitFor("the ticket tab") { ChartsScreen.texts(s.tabs[0]) == "Bitcoin | $5.00" && s.view<View>(R.id.llOpenDealButtons).visibility == VISIBLE }
        s.click(s.popup!!.requireView().findViewById<View>(R.id.llCollect))
        assertNull(s.popup)
    }

    @Test
    fun closingWithoutPayoutAsksFirstThenClosesToTryAgain() {
        val s = ChartsScreen()
        s.openDeal()
        // A 2% drop on a Call pays $0.00, so Close asks first through WhatRUDoingFragment instead
        // of closing.
        s.closeAt(0.98, "0\\.00")
        assertEquals("WhatRUDoingFragment", s.popup?.javaClass?.simpleName)
        s.click(s.popup!!.requireView().findViewById<View>(R.id.llKeepOpen))
        assertNull(s.popup)
        s.click(R.id.rlClose)
        s.click(s.popup!!.requireView().findViewById<View>(R.id.llCloseDeal))
        s.waitFor("the deal's result") { s.popup?.javaClass?.simpleName == "NegativeDealClosedFragment" }
        // One EtgCloseOptionDeal request across both attempts shows that Keep Open sent none.
        assertEquals(1, EtgServer.restRequests.count { it.first == "EtgCloseOptionDeal" })
        val popup = ChartsScreen.texts(s.popup!!.requireView())
        assertTrue(popup, popup.contains("Try Again!") && popup.contains("Payout: $0.00"))
        s.click(s.popup!!.requireView().findViewById<View>(R.id.tvOk))
        assertNull(s.popup)
    }

    /**
     * Opens a Call on Bitcoin and closes it after a 2% rise at a $9.50 payout, leaving
     * PositiveDealClosedFragment shown.
     */
    private fun wonDeal(): ChartsScreen = ChartsScreen().apply {
        openDeal()
        closeAt(1.02, "9\\.50")
        waitFor("the won deal's popup") { popup?.javaClass?.simpleName == "PositiveDealClosedFragment" }
    }

    @Test
    fun wonDealShowsYouWonAndCollectCloses() {
        val s = wonDeal()
        val popup = ChartsScreen.texts(s.popup!!.requireView())
        assertTrue(popup, popup.contains("You won!") && popup.contains("Risk: $5.00") && popup.contains("Payout: $9.50") && popup.contains("2.25"))
        s.click(s.popup!!.requireView().findViewById<View>(R.id.llCollect))
        assertNull(s.popup)
        assertEquals(9.5, EtgServer.closedDeals.single().closeState!!.premiumAmount, 0.0)
    }

    @Test
    fun wonDealSharedAsTextRegistersTheShare() {
        val s = wonDeal()
        s.click(s.popup!!.requireView().findViewById<View>(R.id.llShare))
        val share = s.shared()!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("$9.50 payout"))
        assertNull(s.popup)
        // The won-deal share records 2 on EtgServer, while sharing the app from the charts records
        // 1.
        s.waitFor("the shared event") { EtgServer.sharedEvents == listOf(2) }
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun wonDealSharedToFacebookAsAnImage() {
        val s = wonDeal()
        s.click(s.popup!!.requireView().findViewById<View>(R.id.llShareViaFB))
        val dialog = s.facebookDialog()
        assertEquals("image/png", dialog.type)
        // The shared image is a non-empty file at the path of the single stream Uri.
        assertTrue(File(dialog.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.single().path!!).length() > 0)
        // The dialog's result is delivered by hand, and only then does the popup close.
        shadowOf(s.main).receiveResult(dialog, Activity.RESULT_OK, Intent())
        TestHost.idle()
        assertNull(s.popup)
        s.waitFor("the shared event") { EtgServer.sharedEvents == listOf(2) }
        // The image's view laid out as the app does it, on this 480 dpi phone: each text whole inside the 1200x630
        // image, on as many lines as its text has
        val card = LayoutInflater.from(s.main).inflate(R.layout.view_share_content, null, false) as ViewGroup
        // tvDescription is the app's own TextView subclass. Its showText builds the text from
        // these named values.
        card.findViewById<com.tallerel.easytradegame.ui.view.views.TextView>(R.id.tvDescription)
            .showText(mapOf("value" to "9.50", "name" to "Bitcoin"))
        card.measure(MeasureSpec.makeMeasureSpec(1200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(630, MeasureSpec.EXACTLY))
        card.layout(0, 0, 1200, 630)
        val texts = ChartsScreen.children(card).map { it as TextView }
        assertEquals(listOf("I Won a Deal!", "I Won $9.50 on my\nBitcoin deal!", "Do you think you can win too?", "Markets Game"),
            texts.map { it.text.toString() })
        for (t in texts) {
            assertTrue("${t.text} at ${t.left},${t.top}-${t.right},${t.bottom}", t.left >= 0 && t.top >= 0 && t.right <= 1200 && t.bottom <= 630)
            // The layout's line count must equal the number of lines in the text, so nothing
            // wraps. "I Won $9.50 on my\nBitcoin deal!" must take exactly 2 lines.
            assertEquals(t.text.lines().size, t.layout.lineCount)
            // The laid-out text must fit in the view's height minus its padding, so no line is
            // clipped.
            assertTrue("${t.text} cut", t.layout.height <= t.height - t.totalPaddingTop - t.totalPaddingBottom)
        }
    }

    @Test
    fun firstDealShowsWellDone() {
        val s = ChartsScreen()
        s.openDeal()
        s.waitFor("the well done popup") { s.popup("WellDoneFragment") != null }
        // The text must name the product and direction of the deal just opened, plus the 60-minute
        // duration.
        val text = s.popup("WellDoneFragment")!!.requireView().findViewById<TextView>(R.id.tvDescription).text.toString()
        assertTrue(text, text.contains("price of Bitcoin goes Up") && text.contains("after 60 minutes"))
        s.click(s.popup("WellDoneFragment")!!.requireView().findViewById<View>(R.id.tvOk))
        assertNull(s.popup("WellDoneFragment"))
    }

    @Test
    fun shareAppFromChartsAsText() {
        val s = ChartsScreen()
        s.click(R.id.ivShare)
        val share = s.shared()!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("markets", ignoreCase = true))
        assertTrue(AppEventsLogger.loggedEvents.contains("Non-Facebook Share"))
        s.waitFor("the shared event") { EtgServer.sharedEvents == listOf(1) }
    }

    @Test
    fun shareAppFromChartsToFacebook() {
        val s = ChartsScreen()
        s.click(R.id.ivShareViaFB)
        val dialog = s.facebookDialog()
        assertTrue(dialog.getStringExtra(Intent.EXTRA_TEXT)!!.contains("http://127.0.0.1:27080/share/"))
        shadowOf(s.main).receiveResult(dialog, Activity.RESULT_OK, Intent())
        s.waitFor("the shared event") { EtgServer.sharedEvents == listOf(1) }
    }

    @Test
    fun upDownTipShowsAtStartAndLockedControlsShowTheirTips() {
        val s = ChartsScreen()
        // The Up/Down tip shows on its own at start, and clearTips then removes it and any others.
        s.waitFor("the Up/Down tip") { ChartsScreen.texts(s.main.window.decorView).contains("Up or Down?") }
        s.clearTips()
        assertTrue(s.tips.isEmpty())
        // Clicking each of these shows a single tip whose text starts with its title. Clicking
        // that tip dismisses it before the next target.
        for ((target, title) in listOf(s.view<View>(R.id.tvProductButton) to "Unlock New Instruments",
                s.view<View>(R.id.tvRiskButton) to "Unlock Bigger Risk Amount", s.view<View>(R.id.rlDealTime) to "Deal Time",
                s.tabs[2] to "Unlock Multiple Deals")) {
            s.click(target)
            assertTrue(title, ChartsScreen.texts(s.tips.single()).startsWith(title))
            s.click(s.tips.single())
        }
    }

    @Test
    fun unlockAlertsPostNotificationsAndTheTabsAlertOnlyLogs() {
        val s = ChartsScreen()
        // Raising the played count to 2 after start unlocks risk 20, a third product and tabs. Two
        // notifications are posted, while the tabs unlock is only logged.
        EtgServer.record(2)
        val notifications = s.main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        s.waitFor("both notifications") { shadowOf(notifications).size() == 2 }
        // The title and text of the notification with this id, joined by " / ".
        fun shown(id: Int) = shadowOf(notifications).getNotification(id).extras.let {
            it.getCharSequence(Notification.EXTRA_TITLE).toString() + " / " + it.getCharSequence(Notification.EXTRA_TEXT) }
        assertTrue(shown(2000), shown(2000).endsWith("New Risk Amount Unlocked\uD83E\uDD11 / You can now select up to $20 in the risk amount list"))
        assertTrue(shown(1000), shown(1000).endsWith("You have unlocked new popular instruments: Ethereum"))
        assertTrue(AppEventsLogger.loggedEvents.containsAll(listOf("Unlocked Risk 20", "Unlocked Product Count 3", "Unlocked Tabs")))
        assertNull(s.popup)
    }

    @Test
    fun topBrokersTipsOpenTrustedBrokers() {
        val s = ChartsScreen()
        s.clearTips()
        // Ten deals, five of them profitable with a profit of 100, lead to five top-brokers tips.
        EtgServer.record(10, profitable = 5, profit = 100.0)
        val brokers = { s.tips.mapNotNull { it.findViewById<View>(R.id.tvTopBrokers) } }
        s.waitFor("the five top-brokers tips") { brokers().size == 5 }
        s.click(brokers().first())
        // Clicking a tip removes it and opens a WebViewFragment.
        assertEquals(4, brokers().size)
        assertTrue(s.main.supportFragmentManager.fragments.any { it is WebViewFragment })
    }

    @Test
    fun openDealErrorShowsASnackbar() {
        val s = ChartsScreen()
        // With a zero balance, EtgServer refuses the open, and the app shows its error text on
        // screen.
        EtgServer.balance = 0.0
        s.click(R.id.rlUp)
        s.waitFor("the error message") { s.screen().contains("Insufficient balance") }
        assertTrue(EtgServer.openDeals.isEmpty())
    }

    @Test
    fun loadingOverlaysShowUntilTheScreenHasItsData() {
        // Built by hand rather than with ChartsScreen, which waits for proposals and would miss
        // the loading phase.
        TestHost.prepareDevice()
        EtgServer.reset()
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        TestHost.waitUntil("the main screen") { shadowOf(launcher).peekNextStartedActivity() != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        val overlays = listOf(R.id.rlTabsLoading, R.id.rlControlsLoading, R.id.rlChartLoading).map { main.findViewById<View>(it) }
        val seen = LinkedHashSet<List<Int>>()
        // Collects each distinct combination of overlay visibilities seen while polling, until all
        // three are GONE. The first combination seen must have exactly one overlay visible.
        TestHost.waitUntil("all loaded") { seen += overlays.map { it.visibility }; overlays.all { it.visibility == GONE } }
        assertEquals(1, seen.first().count { it == VISIBLE })
        assertTrue(main.findViewById<TextView>(R.id.tvRate).text.isNotBlank())
    }

    @Test
    fun marketClosedHidesTradingUntilProposalsComeBack() {
        val s = ChartsScreen()
        EtgServer.closeMarket(true)
        // The count before closing, matched without regard to case, to compare against the
        // resubscribe below.
        val subscriptions = EtgServer.hubInvocations.count { it.first.equals("SubscribeToEtgOpenTradeProposal", true) }
        s.waitFor("the market closed message", 30000) { s.view<View>(R.id.tvMarketClosed).visibility == VISIBLE }
        assertEquals(listOf(GONE, GONE, GONE, GONE), listOf(R.id.llDealSize, R.id.rlChart, R.id.rlTradeButtons, R.id.tvRate)
            .map { s.view<View>(it).visibility })
        // While the market stays closed, the app subscribes to open-trade proposals again.
        s.waitFor("the proposals' reset") { EtgServer.hubInvocations.count { it.first.equals("SubscribeToEtgOpenTradeProposal", true) } > subscriptions }
        EtgServer.closeMarket(false)
        s.waitFor("trading again") { s.view<View>(R.id.tvMarketClosed).visibility == GONE && s.view<View>(R.id.rlTradeButtons).visibility == VISIBLE }
    }

    @Test
    fun dealSizeShowsTheProposalsBaseAmount() {
        val s = ChartsScreen()
        // The $5 Bitcoin proposal's base amount shows as 0.0 followed by three more digits, so it
        // is below 0.1.
        assertTrue(s.text(R.id.tvDealSize), s.text(R.id.tvDealSize).matches(Regex("Equivalent Deal Size: 0\\.0\\d{3} Bitcoin")))
    }
}
