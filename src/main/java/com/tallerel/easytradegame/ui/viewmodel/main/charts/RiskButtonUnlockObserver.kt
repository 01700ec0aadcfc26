/*
 * Rebuilds the choose-risk button state when its unlock flag changes, pairing the flag with
 * whether selectedTabLiveData currently holds a TicketTabViewModel.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.lifecycle.Observer
import com.tallerel.easytradegame.core.livedata.NullableLiveData
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.TicketTabViewModel

internal class RiskButtonUnlockObserver(
    private val liveData: NullableLiveData<*>,
    private val viewModel: ChartsViewModel
) : Observer<Boolean?> {
    /**
     * RiskButtonTabObserver covers the tab side, so a change to either input recomputes with the
     * other's latest value.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: Boolean?) {
        (liveData as NullableLiveData<Any?>).value =
            viewModel.generateButtonState(
                viewModel.selectedTabLiveData.value is TicketTabViewModel,
                value
            )
    }
}
