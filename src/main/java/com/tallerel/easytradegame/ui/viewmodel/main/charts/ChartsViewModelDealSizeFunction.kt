/*
 * Maps a content tab to its deal-size parameters stream through the tab's dealSizeLiveData();
 * unlike the deal-only mappers beside it, every tab type is passed through.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import com.tallerel.easytradegame.ui.interfaces.main.charts.DealSizeParams
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.ContentTabViewModel

internal object ChartsViewModelDealSizeFunction :
    Function<ContentTabViewModel, LiveData<DealSizeParams>> {
    override fun apply(input: ContentTabViewModel): LiveData<DealSizeParams> =
        input.dealSizeLiveData()
}
