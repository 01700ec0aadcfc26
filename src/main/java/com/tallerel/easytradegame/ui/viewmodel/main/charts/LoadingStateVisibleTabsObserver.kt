/*
 * Recomputes the loading state when the visible-tabs pair changes, discarding the pair and storing
 * generateLoadingState() into the shared liveData.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.lifecycle.Observer
import com.tallerel.easytradegame.core.livedata.NullableLiveData

internal class LoadingStateVisibleTabsObserver(
    private val liveData: NullableLiveData<*>,
    private val viewModel: ChartsViewModel
) : Observer<Pair<*, *>?> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: Pair<*, *>?) {
        (liveData as NullableLiveData<Any?>).value = viewModel.generateLoadingState()
    }
}
