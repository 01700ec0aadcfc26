/*
 * Hands a possibly null set of spots straight to the chart's show method, with no filtering or
 * copying here.
 */
package com.tallerel.easytradegame.ui.view.main.charts

import com.tallerel.easytradegame.data.models.Spot
import com.tallerel.easytradegame.ui.view.views.SpotsChart

private class ShowSpotsHandler(
    private val chart: SpotsChart
) : (Set<Spot>?) -> Unit {
    override fun invoke(p1: Set<Spot>?) {
        chart.show(p1)
    }
}
