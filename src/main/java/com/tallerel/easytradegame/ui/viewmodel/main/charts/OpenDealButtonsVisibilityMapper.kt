/*
 * Decides whether the open deal buttons are visible from the tab kind alone: true for a
 * TicketTabViewModel and false for every other content tab view model.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.arch.core.util.Function
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.ContentTabViewModel
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.TicketTabViewModel

internal object OpenDealButtonsVisibilityMapper : Function<ContentTabViewModel, Boolean> {
    override fun apply(model: ContentTabViewModel): Boolean {
        return model is TicketTabViewModel
    }
}
