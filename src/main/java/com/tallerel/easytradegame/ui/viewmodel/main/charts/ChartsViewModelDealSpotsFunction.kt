/*
 * Picks the deal-spot stream for a tab: a DealTabViewModel gives two pairs, each a Double with its
 * UIColor, and any other tab gets a new NullLiveData.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.tallerel.easytradegame.core.livedata.NullLiveData
import com.tallerel.easytradegame.ui.interfaces.main.charts.UIColor
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.ContentTabViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.DealTabViewModel

internal object ChartsViewModelDealSpotsFunction :
    Function<ContentTabViewModel, LiveData<Pair<Pair<Double, UIColor>, Pair<Double, UIColor>>>> {
    /**
     * Non-deal tabs get a new, separate NullLiveData on every call.
     */
    override fun apply(input: ContentTabViewModel): LiveData<Pair<Pair<Double, UIColor>, Pair<Double, UIColor>>> =
        if (input is DealTabViewModel) input.dealSpotsLiveData else NullLiveData()
}
