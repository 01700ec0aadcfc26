// Stand-in for MPAndroidChart 3.0.x's point and view-port types (JitPack-only, not served on Maven Central): a pixel
// point, the chart's plotting area, and the linear mapping of values into that area.
package com.github.mikephil.charting.utils

import android.content.res.Resources
import android.graphics.RectF

object Density {
    @JvmStatic
    fun px(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density
}

class MPPointD(@JvmField var x: Double, @JvmField var y: Double)

/** The plotting area inside the chart view, in px. */
class ViewPortHandler {
    val area = RectF()
}

/** Maps values into the plotting area: x from its left edge to its right, y from its bottom to its top. */
class Scale(private val viewPort: ViewPortHandler) {
    var xMin = 0f
    var xMax = 1f
    var yMin = 0f
    var yMax = 1f

    fun getPixelForValues(x: Float, y: Float): MPPointD {
        val r = viewPort.area
        return MPPointD(r.left + (x - xMin).toDouble() / (xMax - xMin) * r.width(), r.bottom - (y - yMin).toDouble() / (yMax - yMin) * r.height())
    }
}
