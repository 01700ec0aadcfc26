/*
 * Maps any content tab view model to the LiveData returned by its productNameLiveData(), with no
 * type check because the base tab type declares it.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.ContentTabViewModel

internal object ProductNameMapper : Function<ContentTabViewModel, LiveData<String>> {
    override fun apply(model: ContentTabViewModel): LiveData<String> {
        return model.productNameLiveData()
    }
}
