/*
 * Picks the close-button state stream for the selected content tab: a DealTabViewModel supplies
 * its own closeButtonStateLiveData, and any other tab type gets a new NullLiveData.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.tallerel.easytradegame.core.livedata.NullLiveData
import com.tallerel.easytradegame.ui.interfaces.main.charts.ButtonState
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.ContentTabViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.DealTabViewModel

internal object ChartsViewModelCloseButtonStateFunction :
    Function<ContentTabViewModel, LiveData<ButtonState>> {
    /**
     * Each call with a non-deal tab builds a separate NullLiveData instance.
     */
    override fun apply(input: ContentTabViewModel): LiveData<ButtonState> =
        if (input is DealTabViewModel) input.closeButtonStateLiveData else NullLiveData()
}
