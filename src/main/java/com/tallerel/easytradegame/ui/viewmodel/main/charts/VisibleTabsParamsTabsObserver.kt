package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.lifecycle.Observer
import com.tallerel.easytradegame.core.livedata.NullableLiveData
import com.tallerel.easytradegame.data.models.UserStatus
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.TabViewModel

/**
 * Recomputes visible tab params when the tabs pair changes. The locks value must be null or
 * UnlockableFeatures, or the cast throws.
 */
internal class VisibleTabsParamsTabsObserver(
    private val liveData: NullableLiveData<*>,
    private val viewModel: ChartsViewModel
) : Observer<Pair<*, *>> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: Pair<*, *>) {
        (liveData as NullableLiveData<Any?>).value =
            viewModel.generateVisibleTabsParams(
                value as Pair<List<TabViewModel>, Int>,
                (viewModel.statusRepository.locksLiveData.value as UserStatus.UnlockableFeatures?)?.availableTabsCount
            )
    }
}
