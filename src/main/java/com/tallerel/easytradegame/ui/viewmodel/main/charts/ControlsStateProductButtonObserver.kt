/*
 * Rebuilds the charts controls state from the view model on every change of the observed pair,
 * whose value is ignored, and stores it in the given live data.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.lifecycle.Observer
import com.tallerel.easytradegame.core.livedata.NullableLiveData

internal class ControlsStateProductButtonObserver(
    private val liveData: NullableLiveData<*>,
    private val viewModel: ChartsViewModel
) : Observer<Pair<*, *>?> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: Pair<*, *>?) {
        (liveData as NullableLiveData<Any?>).value = viewModel.generateControlsState()
    }
}
