/*
 * Checks charts-screen rules through the ChartsScreen helper and the local EtgServer. The rules
 * cover which risk amounts and products a player's deal count unlocks, how the product chooser
 * lists products under their category, and that a refused opening with a used proposal shows no
 * message. Each test builds its own screen, clicks views by id, and reads back texts, tips and the
 * shown popup.
 */
package com.tallerel.easytradegame.ui.charts

import android.view.View
import androidx.lifecycle.MutableLiveData
import com.tallerel.easytradegame.AppRunner
import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.TestHost
import com.tallerel.easytradegame.data.models.Product
import com.tallerel.easytradegame.ui.interfaces.main.popups.productchooser.CategoryViewModel
import com.tallerel.easytradegame.ui.interfaces.main.popups.productchooser.ProductViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.popups.ProductChooserViewModel
import etgserver.EtgServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppRunner::class)
class ChartsRulesTest {

    @Test
    fun riskLevelsStepThroughTheProductsRangeAndLockAboveTheUnlockedLevel() {
        val s = ChartsScreen(deals = 2)
        s.click(R.id.tvRiskButton)
        val rows = s.rows()
        // Rows step by 5 from the first, so the ten rows read $5.00, $10.00 and so on up to
        // $50.00.
        assertEquals((1..10).map { "$%d.00".format(it * 5) }, rows.map { ChartsScreen.texts(it) })
        // With deals = 2 the first four rows are open, and rows five to ten, from $25.00 up, show
        // the lock.
        assertEquals(listOf(false, false, false, false, true, true, true, true, true, true),
            rows.map { it.findViewById<View>(R.id.ivLock).visibility == View.VISIBLE })
        // A locked row adds a tip and keeps the chooser open, so the button still shows the first
        // amount, $5.00.
        s.click(s.row("$25.00"))
        assertTrue(ChartsScreen.texts(s.tips.last()).contains("Make more profitable deals to unlock bigger risk amounts"))
        assertEquals("RiskChooserFragment", s.popup?.javaClass?.simpleName)
        assertEquals("$5.00", s.text(R.id.tvRiskButton))
    }

    @Test
    fun lockedProductShowsItsTipInsteadOfBeingChosen() {
        val s = ChartsScreen(deals = 1)
        s.click(R.id.tvProductButton)
        s.click(s.row("GBP/USD"))
        assertTrue(ChartsScreen.texts(s.tips.last()).contains("Open more deals to unlock more instruments"))
        assertEquals("ProductChooserFragment", s.popup?.javaClass?.simpleName)
        assertEquals("Bitcoin", s.text(R.id.tvProductButton))
    }

    @Test
    fun productsSharingASortKeyAreAllListed() {
        // Both products are in the FOREX category and differ only in symbol, name and the number
        // taken from id.
        fun product(id: Int, name: String) = Product("SYM$id", name, "USD", "US Dollar", "EUR", "Euro", true, true, true, false,
            2, 5, 0, 1.0, 5.0, 50.0, id, "PT1H", 3600, listOf("FOREX"), "1")
        val list = ProductChooserViewModel.ProductsInfoLiveData(
            MutableLiveData(setOf(product(1, "EUR/USD"), product(2, "GBP/USD"))), MutableLiveData(), MutableLiveData())
        // An observer keeps the LiveData active so that it builds its list from the sources; the
        // test then reads value directly.
        list.observeForever { }
        // The expected list is one category row keyed "forex", followed by both products in order.
        assertEquals(listOf("forex", "EUR/USD", "GBP/USD"),
            list.value!!.map { if (it is CategoryViewModel) it.localizationKey else (it as ProductViewModel).product.productName })
    }

    @Test
    fun aUsedProposalsErrorOnOpeningIsSilent() {
        val s = ChartsScreen()
        EtgServer.closeMarket(true)
        EtgServer.useProposals()
        s.click(R.id.rlUp)
        // Once the server has seen the open request and the up button is enabled again, the
        // refusal has reached the screen.
        s.waitFor("the refused deal") { EtgServer.restRequests.any { it.first == "EtgOpenOptionDeal" } && s.view<View>(R.id.rlUp).isEnabled }
        val answered = System.currentTimeMillis()
        // A further half second lets any message appear before the screen text is checked.
        TestHost.waitUntil("a moment for a message") { System.currentTimeMillis() - answered > 500 }
        assertTrue(EtgServer.openDeals.isEmpty())
        // The whole screen text is the failure message, so a failure shows what was displayed.
        assertFalse(s.screen(), s.screen().contains("Proposal already used"))
    }
}
