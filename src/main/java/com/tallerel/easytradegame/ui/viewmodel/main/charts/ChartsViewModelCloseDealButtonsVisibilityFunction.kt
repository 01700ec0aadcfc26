/*
 * Decides whether the close-deal buttons are shown for a tab: true only for a DealTabViewModel,
 * false for every other ContentTabViewModel.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.arch.core.util.Function
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.ContentTabViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.DealTabViewModel

internal object ChartsViewModelCloseDealButtonsVisibilityFunction :
    Function<ContentTabViewModel, Boolean> {
    override fun apply(input: ContentTabViewModel) = input is DealTabViewModel
}
