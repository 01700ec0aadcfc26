/*
 * Maps any content tab view model to the LiveData of Double returned by its riskLiveData(), with
 * no check on the tab kind.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.ContentTabViewModel

internal object RiskMapper : Function<ContentTabViewModel, LiveData<Double>> {
    override fun apply(model: ContentTabViewModel): LiveData<Double> {
        return model.riskLiveData()
    }
}
