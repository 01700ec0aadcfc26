/*
 * Recomputes the controls state when the risk value changes, writing generateControlsState() into
 * liveData whether the Double is null or not.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.lifecycle.Observer
import com.tallerel.easytradegame.core.livedata.NullableLiveData

internal class ControlsStateRiskObserver(
    private val liveData: NullableLiveData<*>,
    private val viewModel: ChartsViewModel
) : Observer<Double?> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: Double?) {
        (liveData as NullableLiveData<Any?>).value = viewModel.generateControlsState()
    }
}
