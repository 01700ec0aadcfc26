/*
 * Picks the tab view model at the pair's index from the pair's list, so for three tabs and index 1
 * it returns the second tab.
 */
package com.tallerel.easytradegame.ui.viewmodel.main.charts

import androidx.arch.core.util.Function
import com.tallerel.easytradegame.ui.viewmodel.main.charts.tabs.ContentTabViewModel
import kotlin.Pair

internal object SelectedTabMapper : Function<Pair<List<ContentTabViewModel>, Int>, ContentTabViewModel> {
    override fun apply(pair: Pair<List<ContentTabViewModel>, Int>): ContentTabViewModel {
        // An index outside the list throws IndexOutOfBoundsException.
        return pair.first[pair.second]
    }
}
