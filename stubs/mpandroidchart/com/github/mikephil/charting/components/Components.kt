// Stand-in for MPAndroidChart 3.0.x's XAxis, YAxis, Legend, Description and LimitLine (JitPack-only, not served on
// Maven Central): the axes, the legend and description switches (this stand-in draws neither), and a horizontal
// limit line (width set in dp, kept in px).
package com.github.mikephil.charting.components

import android.graphics.Color
import android.graphics.DashPathEffect
import com.github.mikephil.charting.utils.Density

class XAxis : Axis()

class YAxis : Axis() {
    enum class AxisDependency { LEFT, RIGHT }
}

class Legend {
    var isEnabled = true
}

class Description {
    var isEnabled = true
}

class LimitLine(val limit: Float) {
    var lineColor = Color.BLACK
    var lineWidth = Density.px(1f)
        set(value) { field = Density.px(value) }
    var dashPathEffect: DashPathEffect? = null
        private set

    fun enableDashedLine(lineLength: Float, spaceLength: Float, phase: Float) {
        dashPathEffect = DashPathEffect(floatArrayOf(lineLength, spaceLength), phase)
    }
}
