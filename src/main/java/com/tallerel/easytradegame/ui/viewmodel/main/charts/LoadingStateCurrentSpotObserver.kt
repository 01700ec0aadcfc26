/*
 * Recomputes the loading state whenever the current spot text changes; the string itself serves
 * only as a trigger for generateLoadingState().
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.lifecycle.Observer
import com.tallerel.easytradegame.core.livedata.NullableLiveData

internal class LoadingStateCurrentSpotObserver(
    private val liveData: NullableLiveData<*>,
    private val viewModel: ChartsViewModel
) : Observer<String?> {
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: String?) {
        (liveData as NullableLiveData<Any?>).value = viewModel.generateLoadingState()
    }
}
