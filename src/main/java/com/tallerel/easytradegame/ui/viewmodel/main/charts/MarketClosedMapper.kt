/*
 * Passes any content tab view model straight to its marketClosedLiveData(). Unlike the ticket-only
 * and deal-only mappers, it needs no type check or NullLiveData fallback.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.ContentTabViewModel

internal object MarketClosedMapper : Function<ContentTabViewModel, LiveData<Boolean>> {
    override fun apply(model: ContentTabViewModel): LiveData<Boolean> {
        return model.marketClosedLiveData()
    }
}
