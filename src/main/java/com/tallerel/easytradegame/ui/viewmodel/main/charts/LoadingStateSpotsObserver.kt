/*
 * Recomputes the loading state whenever the set of spots changes; the set's elements are not
 * inspected, only the change itself matters.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.lifecycle.Observer
import com.tallerel.easytradegame.core.livedata.NullableLiveData

internal class LoadingStateSpotsObserver(
    private val liveData: NullableLiveData<*>,
    private val viewModel: ChartsViewModel
) : Observer<Set<*>?> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: Set<*>?) {
        (liveData as NullableLiveData<Any?>).value = viewModel.generateLoadingState()
    }
}
