/*
 * Maps a content tab view model to the LiveData of its up button state, and only a
 * TicketTabViewModel supplies one.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.tallerel.easytradegame.core.livedata.NullLiveData
import com.tallerel.easytradegame.ui.interfaces.main.charts.ButtonState
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.ContentTabViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.TicketTabViewModel

internal object UpButtonStateMapper : Function<ContentTabViewModel, LiveData<ButtonState>> {
    override fun apply(model: ContentTabViewModel): LiveData<ButtonState> {
        return if (model is TicketTabViewModel) {
            model.upButtonStateLiveData
        } else {
            // Every other tab kind gets a new NullLiveData, so the result is never null and
            // callers need not check the tab type.
            NullLiveData<ButtonState>()
        }
    }
}
