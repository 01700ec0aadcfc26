/*
 * Maps a content tab view model to the LiveData of its expiration time as a Long, which is read
 * only from a DealTabViewModel.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.tallerel.easytradegame.core.livedata.NullLiveData
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.ContentTabViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.DealTabViewModel

internal object ExpirationTimeMapper : Function<ContentTabViewModel, LiveData<Long>> {
    override fun apply(model: ContentTabViewModel): LiveData<Long> {
        return if (model is DealTabViewModel) {
            model.expirationTimeLiveData
        } else {
            // Any tab that is not a DealTabViewModel gets a new NullLiveData of Long instead of
            // null.
            NullLiveData<Long>()
        }
    }
}
