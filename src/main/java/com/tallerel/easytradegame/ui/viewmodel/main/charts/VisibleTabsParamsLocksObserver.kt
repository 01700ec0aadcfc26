/*
 * Recomputes the visible-tab parameters whenever the user's unlockable features change, passing
 * the current tabs and the features' availableTabsCount to generateVisibleTabsParams().
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.lifecycle.Observer
import com.tallerel.easytradegame.core.livedata.NullableLiveData
import com.tallerel.easytradegame.data.models.UserStatus

internal class VisibleTabsParamsLocksObserver(
    private val liveData: NullableLiveData<*>,
    private val viewModel: ChartsViewModel
) : Observer<UserStatus.UnlockableFeatures?> {
    /**
     * tabsLiveData must already hold a value, since the !! throws otherwise; a null features value
     * passes null as the count.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: UserStatus.UnlockableFeatures?) {
        (liveData as NullableLiveData<Any?>).value =
            viewModel.generateVisibleTabsParams(
                viewModel.tabsLiveData.value!!,
                value?.availableTabsCount
            )
    }
}
