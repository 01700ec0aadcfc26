/*
 * Joins the tabs pair with the current available-tabs count from the status repository and writes
 * the result of generateVisibleTabsParams into the given live data.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.lifecycle.Observer
import com.tallerel.easytradegame.core.livedata.NullableLiveData
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.TabViewModel

/**
 * Recomputes visible tab params when the tabs pair changes. Null locks pass a null count.
 */
internal class VisibleTabsParamsTabsObserver(
    private val liveData: NullableLiveData<*>,
    private val viewModel: ChartsViewModel
) : Observer<Pair<*, *>> {
    /**
     * The cast is unchecked, so a pair whose parts aren't a List of TabViewModel and an Int is not
     * caught here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: Pair<*, *>) {
        (liveData as NullableLiveData<Any?>).value =
            viewModel.generateVisibleTabsParams(
                value as Pair<List<TabViewModel>, Int>,
                viewModel.statusRepository.locksLiveData.value?.availableTabsCount
            )
    }
}
