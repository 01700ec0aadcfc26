/*
 * Maps any content tab view model to the LiveData of DecimalFormat returned by its
 * spotsFormatLiveData(), with no check on the tab kind.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.ContentTabViewModel
import java.text.DecimalFormat

internal object SpotsFormatMapper : Function<ContentTabViewModel, LiveData<DecimalFormat>> {
    override fun apply(model: ContentTabViewModel): LiveData<DecimalFormat> {
        return model.spotsFormatLiveData()
    }
}
