/*
 * Recomputes the controls state when the expiration time changes, ignoring the Long itself and
 * storing generateControlsState() into the shared liveData.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.lifecycle.Observer
import com.tallerel.easytradegame.core.livedata.NullableLiveData

internal class ControlsStateExpirationTimeObserver(
    private val liveData: NullableLiveData<*>,
    private val viewModel: ChartsViewModel
) : Observer<Long?> {
    /**
     * The cast to Any? allows assignment through the star-projected reference.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onChanged(value: Long?) {
        (liveData as NullableLiveData<Any?>).value = viewModel.generateControlsState()
    }
}
