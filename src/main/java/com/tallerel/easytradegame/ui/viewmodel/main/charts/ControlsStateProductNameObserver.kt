/*
 * Recomputes the controls state whenever the product name changes; even a null name triggers
 * generateControlsState() and a write to liveData.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.lifecycle.Observer
import com.tallerel.easytradegame.core.livedata.NullableLiveData

internal class ControlsStateProductNameObserver(
    private val liveData: NullableLiveData<*>,
    private val viewModel: ChartsViewModel
) : Observer<String?> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: String?) {
        (liveData as NullableLiveData<Any?>).value = viewModel.generateControlsState()
    }
}
