/*
 * Maps any content tab view model to the LiveData of Any returned by its
 * proposalsResetRequiredLiveData(), with no check on the tab kind.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.ContentTabViewModel

internal object ProposalsResetRequiredMapper : Function<ContentTabViewModel, LiveData<Any>> {
    override fun apply(model: ContentTabViewModel): LiveData<Any> {
        return model.proposalsResetRequiredLiveData()
    }
}
