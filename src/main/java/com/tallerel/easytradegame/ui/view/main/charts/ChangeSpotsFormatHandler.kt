/*
 * Passes a possibly null DecimalFormat straight to the spots chart's changeSpotsFormat, adding no
 * checks of its own.
 */
package com.tallerel.easytradegame.ui.view.main.charts

import com.tallerel.easytradegame.ui.view.views.SpotsChart
import java.text.DecimalFormat

private class ChangeSpotsFormatHandler(
    private val chart: SpotsChart
) : (DecimalFormat?) -> Unit {
    override fun invoke(p1: DecimalFormat?) {
        chart.changeSpotsFormat(p1)
    }
}
