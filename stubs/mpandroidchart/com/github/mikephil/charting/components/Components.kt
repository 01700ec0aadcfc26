// Stand-in for MPAndroidChart 3.0.x's XAxis, YAxis, Legend, Description and LimitLine (JitPack-only, not served on
// Maven Central): axis/component holders and a horizontal limit line (widths given in dp, kept in px).
package com.github.mikephil.charting.components

import android.graphics.Color
import android.graphics.DashPathEffect
import com.github.mikephil.charting.utils.Utils

class XAxis : AxisBase()

class YAxis(val axisDependency: AxisDependency) : AxisBase() {
    enum class AxisDependency { LEFT, RIGHT }
}

class Legend : ComponentBase()

class Description : ComponentBase()

class LimitLine(val limit: Float) {
    var lineColor = Color.rgb(237, 91, 91)
    var lineWidth = Utils.convertDpToPixel(2f)
        set(value) { field = Utils.convertDpToPixel(value) }
    var dashPathEffect: DashPathEffect? = null
        private set

    fun enableDashedLine(lineLength: Float, spaceLength: Float, phase: Float) {
        dashPathEffect = DashPathEffect(floatArrayOf(lineLength, spaceLength), phase)
    }
}
