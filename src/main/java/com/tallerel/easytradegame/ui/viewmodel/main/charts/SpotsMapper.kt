/*
 * Maps any content tab view model to the LiveData of a Spot set returned by its spotsLiveData(),
 * with no check on the tab kind.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.tallerel.easytradegame.data.models.Spot
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.ContentTabViewModel

internal object SpotsMapper : Function<ContentTabViewModel, LiveData<Set<Spot>>> {
    override fun apply(model: ContentTabViewModel): LiveData<Set<Spot>> {
        return model.spotsLiveData()
    }
}
