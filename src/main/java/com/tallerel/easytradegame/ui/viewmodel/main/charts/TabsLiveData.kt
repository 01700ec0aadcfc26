/*
 * Combines the open option deals with the unlocked tab count into a list of chart tabs plus a
 * selected index. Each time either source emits, the list is worked out on the background
 * executor, while tab view models are built and the result is published on the main-thread
 * executor. Tabs for deals that are gone turn back into ticket tabs. New deals take over a
 * matching ticket tab, or are placed within the unlocked slots.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.lifecycle.LiveData
import com.tallerel.easytradegame.core.livedata.NullableLiveData
import com.tallerel.easytradegame.data.models.OptionDeal
import com.tallerel.easytradegame.data.models.UserStatus
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.ContentTabViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.DealTabViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.TicketTabViewModel
import java.util.concurrent.Executor
import kotlin.math.abs

class TabsLiveData(
    dealsLiveData: LiveData<List<OptionDeal>>,
    locksLiveData: LiveData<UserStatus.UnlockableFeatures>,
    defaultTicketTabProvider: () -> TicketTabViewModel,
    private val ticketTabProvider: (productId: Int, amount: Double) -> TicketTabViewModel,
    private val dealTabProvider: (OptionDeal) -> DealTabViewModel,
    private val backgroundExecutor: Executor,
    private val mainThreadExecutor: Executor,
) : NullableLiveData<Pair<List<ContentTabViewModel>, Int>>() {
    init {
        // Starts with one default ticket tab selected at index 0, so merge can always dereference
        // value.
        value = listOf(defaultTicketTabProvider()) to 0
        addSource(dealsLiveData) { deals -> merge(deals, locksLiveData.value?.availableTabsCount) }
        addSource(locksLiveData) { locks -> merge(dealsLiveData.value, locks?.availableTabsCount) }
    }

    private fun merge(deals: List<OptionDeal>?, availableTabsCount: Int?) {
        // Nothing is merged until both sources have a value.
        if (deals == null || availableTabsCount == null) return
        backgroundExecutor.execute {
            // Works on a copy, so the published list stays unchanged until the final assignment.
            val newTabs = ArrayList(value!!.first)
            val indicesDealsTabsToReplace = findIndicesOfDealTabsThatNotMatchAnyDeal(newTabs, deals)
            val dealsToAdd = dropDealsThatMatchAnyTab(deals, newTabs)
            mainThreadExecutor.execute {
                indicesDealsTabsToReplace.forEach { index ->
                    val deal = (newTabs[index] as DealTabViewModel).deal
                    // The ticket tab that replaces a deal tab keeps its product and the absolute
                    // premium, so a premium of -50.0 gives an amount of 50.0.
                    newTabs[index] = ticketTabProvider(
                        deal.productId, abs(deal.openState.premiumAmountAccBaseCurrency!!)
                    )
                }
                val dealTabsToAdd = dealsToAdd.map { dealTabProvider(it) }
                backgroundExecutor.execute {
                    dealTabsToAdd.forEach { addDealTabToTabs(it, newTabs, availableTabsCount) }
                    mainThreadExecutor.execute {
                        // Tabs the new list drops (replaced, or made by a merge it overtakes) stop
                        value!!.first.filter { it !in newTabs }.forEach { it.clear() }
                        // The selected index is carried over unchanged, even if the tab at that
                        // position changed.
                        value = newTabs to value!!.second
                    }
                }
            }
        }
    }

    fun findIndicesOfDealTabsThatNotMatchAnyDeal(
        tabs: List<ContentTabViewModel>, deals: List<OptionDeal>
    ) = tabs
        .filter { tab -> tab is DealTabViewModel && deals.none { deal -> deal.optionDealId == tab.deal.optionDealId } }
        .map { tabs.indexOf(it) }

    fun dropDealsThatMatchAnyTab(
        deals: List<OptionDeal>, tabs: List<ContentTabViewModel>
    ) = deals
        .filter { deal -> tabs.none { tab -> tab is DealTabViewModel && tab.deal.optionDealId == deal.optionDealId } }

    fun addDealTabToTabs(
        tab: DealTabViewModel, tabs: MutableList<ContentTabViewModel>, availableTabsCount: Int
    ) {
        val indexOfMatchingTicketTab = findIndexOfTicketTabForDeal(tab, tabs)

        if (indexOfMatchingTicketTab != -1) {
            // The deal tab replaces the ticket tab that opened it, in the same position.
            tabs[indexOfMatchingTicketTab] = tab
        } else if (tabs.size >= availableTabsCount) {
            // When the unlocked slots are full, the last ticket tab among them gives up its slot
            // and moves to the end. With a count of 3 and tabs [T1, D1, T2], a new deal D2 gives
            // [T1, D1, D2, T2]. If none of those slots holds a ticket tab, the deal tab is
            // appended.
            tabs.subList(0, availableTabsCount).lastOrNull { it is TicketTabViewModel }
                ?.let { oldTab ->
                    tabs[tabs.lastIndexOf(oldTab)] = tab
                    tabs.add(oldTab)
                } ?: tabs.add(tab)
        } else tabs.add(tab)
    }

    private fun findIndexOfTicketTabForDeal(
        tab: DealTabViewModel,
        tabs: List<ContentTabViewModel>
    ) = tabs.indexOfFirst {
        // A ticket tab with no pending open-deal args never matches.
        it is TicketTabViewModel &&
                it.openDealArgsLiveData.value?.first?.requestId == tab.deal.openDealRequestId
    }
}
