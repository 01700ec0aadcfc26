/*
 * Maps a content tab view model to the LiveData of its duration, which is read only from a
 * TicketTabViewModel.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.tallerel.easytradegame.core.livedata.NullLiveData
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.ContentTabViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.TicketTabViewModel

internal object DurationMapper : Function<ContentTabViewModel, LiveData<Int>> {
    override fun apply(model: ContentTabViewModel): LiveData<Int> {
        return if (model is TicketTabViewModel) {
            model.durationLiveData
        } else {
            // Any other tab gets a new NullLiveData of Int, so callers always receive a non-null
            // LiveData.
            NullLiveData<Int>()
        }
    }
}
