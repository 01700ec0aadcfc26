/*
 * Recomputes the controls state when the risk-button pair changes; the pair's contents are never
 * read, it only serves as a trigger for generateControlsState().
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.lifecycle.Observer
import com.tallerel.easytradegame.core.livedata.NullableLiveData

internal class ControlsStateRiskButtonObserver(
    private val liveData: NullableLiveData<*>,
    private val viewModel: ChartsViewModel
) : Observer<Pair<*, *>?> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: Pair<*, *>?) {
        (liveData as NullableLiveData<Any?>).value = viewModel.generateControlsState()
    }
}
