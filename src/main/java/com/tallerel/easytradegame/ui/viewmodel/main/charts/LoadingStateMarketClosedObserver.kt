/*
 * Lets the market-closed flag override loading: true sets LoadingState.ALL_LOADED directly, false
 * falls back to generateLoadingState().
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.lifecycle.Observer
import com.tallerel.easytradegame.core.livedata.NullableLiveData
import com.tallerel.easytradegame.ui.interfaces.main.LoadingState

internal class LoadingStateMarketClosedObserver(
    private val liveData: NullableLiveData<*>,
    private val viewModel: ChartsViewModel
) : Observer<Boolean?> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: Boolean?) {
        // A null flag writes nothing, so liveData keeps its last value.
        if (value != null) {
            (liveData as NullableLiveData<Any?>).value = if (value) LoadingState.ALL_LOADED else viewModel.generateLoadingState()
        }
    }
}
