/*
 * Recomputes the whole controls state when the duration changes; the Int is ignored and
 * generateControlsState() is written into liveData.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.lifecycle.Observer
import com.tallerel.easytradegame.core.livedata.NullableLiveData

internal class ControlsStateDurationObserver(
    private val liveData: NullableLiveData<*>,
    private val viewModel: ChartsViewModel
) : Observer<Int?> {
    /**
     * A null duration also triggers a recompute.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: Int?) {
        (liveData as NullableLiveData<Any?>).value = viewModel.generateControlsState()
    }
}
