/*
 * Chains controls state into loading state: each new ControlsState, null included, makes this
 * observer store generateLoadingState() into liveData, so loading follows every controls change.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.lifecycle.Observer
import com.tallerel.easytradegame.core.livedata.NullableLiveData
import com.tallerel.easytradegame.ui.interfaces.main.charts.ControlsState

internal class LoadingStateControlsStateObserver(
    private val liveData: NullableLiveData<*>,
    private val viewModel: ChartsViewModel
) : Observer<ControlsState?> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: ControlsState?) {
        (liveData as NullableLiveData<Any?>).value = viewModel.generateLoadingState()
    }
}
