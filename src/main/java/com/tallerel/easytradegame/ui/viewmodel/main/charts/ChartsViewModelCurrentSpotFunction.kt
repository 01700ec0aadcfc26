/*
 * Maps any content tab to its current-spot text stream by calling the tab's own
 * currentSpotLiveData(), whatever the tab's subtype.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.ContentTabViewModel

internal object ChartsViewModelCurrentSpotFunction :
    Function<ContentTabViewModel, LiveData<String>> {
    override fun apply(input: ContentTabViewModel): LiveData<String> = input.currentSpotLiveData()
}
