// Stand-in for MPAndroidChart 3.0.x's Utils, MPPointD, ViewPortHandler and Transformer (JitPack-only, not served on
// Maven Central): dp conversion, the content rect, and the linear value-to-pixel mapping inside it.
package com.github.mikephil.charting.utils

import android.content.res.Resources
import android.graphics.RectF

object Utils {
    @JvmStatic
    fun convertDpToPixel(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density
}

class MPPointD(@JvmField var x: Double, @JvmField var y: Double)

class ViewPortHandler {
    val contentRect = RectF()

    fun restrainViewPort(offsetLeft: Float, offsetTop: Float, offsetRight: Float, offsetBottom: Float, width: Float, height: Float) =
        contentRect.set(offsetLeft, offsetTop, width - offsetRight, height - offsetBottom)
}

class Transformer(private val viewPortHandler: ViewPortHandler) {
    private var xMin = 0.0
    private var xRange = 1.0
    private var yMin = 0.0
    private var yRange = 1.0

    fun prepareMatrixValuePx(xChartMin: Float, deltaX: Float, yChartMin: Float, deltaY: Float) {
        xMin = xChartMin.toDouble(); xRange = deltaX.toDouble(); yMin = yChartMin.toDouble(); yRange = deltaY.toDouble()
    }

    fun getPixelForValues(x: Float, y: Float): MPPointD {
        val r = viewPortHandler.contentRect
        return MPPointD(r.left + (x - xMin) / xRange * r.width(), r.bottom - (y - yMin) / yRange * r.height())
    }
}
