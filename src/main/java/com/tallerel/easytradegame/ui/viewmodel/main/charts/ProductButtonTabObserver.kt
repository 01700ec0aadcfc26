/*
 * Rebuilds the choose-product button state when the selected tab changes, pairing whether that tab
 * is a TicketTabViewModel with the latest unlockChooseProductButtonLiveData value.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.lifecycle.Observer
import com.tallerel.easytradegame.core.livedata.NullableLiveData
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.ContentTabViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.TicketTabViewModel

internal class ProductButtonTabObserver(
    private val liveData: NullableLiveData<*>,
    private val viewModel: ChartsViewModel
) : Observer<ContentTabViewModel?> {
    /**
     * A null tab fails the is check, so it counts as not a ticket tab; the unlock value read here
     * may itself be null.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: ContentTabViewModel?) {
        (liveData as NullableLiveData<Any?>).value =
            viewModel.generateButtonState(
                value is TicketTabViewModel,
                viewModel.unlockChooseProductButtonLiveData.value
            )
    }
}
