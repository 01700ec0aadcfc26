/*
 * Recomputes the loading state whenever the deal-size parameters change, ignoring the
 * DealSizeParams value and writing generateLoadingState() into liveData, null values included.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.lifecycle.Observer
import com.tallerel.easytradegame.core.livedata.NullableLiveData
import com.tallerel.easytradegame.ui.interfaces.main.charts.DealSizeParams

internal class LoadingStateDealSizeObserver(
    private val liveData: NullableLiveData<*>,
    private val viewModel: ChartsViewModel
) : Observer<DealSizeParams?> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: DealSizeParams?) {
        (liveData as NullableLiveData<Any?>).value = viewModel.generateLoadingState()
    }
}
