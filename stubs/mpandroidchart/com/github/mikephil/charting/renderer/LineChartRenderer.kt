// Stand-in for MPAndroidChart 3.0.x's LineChartRenderer (JitPack-only, not served on Maven Central): draws each data
// set's line, straight or as a horizontal bezier, clipped to the plotting area. Value labels and point circles are
// hooks that draw nothing here.
package com.github.mikephil.charting.renderer

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import com.github.mikephil.charting.animation.ChartAnimator
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider
import com.github.mikephil.charting.utils.ViewPortHandler

open class LineChartRenderer(
    private val chart: LineDataProvider?,
    animator: ChartAnimator?,
    private val viewPortHandler: ViewPortHandler?
) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    open fun drawValues(c: Canvas?) = Unit

    protected open fun drawCircles(c: Canvas?) = Unit

    fun draw(c: Canvas) {
        c.save()
        viewPortHandler?.let { c.clipRect(it.area) }
        for (set in chart?.data?.dataSets.orEmpty()) {
            val scale = chart!!.getTransformer(set.axisDependency)
            val points = set.entries.map { scale.getPixelForValues(it.x, it.y) }
            val path = Path()
            points.forEachIndexed { i, p ->
                val x = p.x.toFloat()
                val y = p.y.toFloat()
                if (i == 0) path.moveTo(x, y)
                else if (set.mode == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                    val prev = points[i - 1]
                    val mid = ((prev.x + p.x) / 2).toFloat()
                    path.cubicTo(mid, prev.y.toFloat(), mid, y, x, y)
                } else path.lineTo(x, y)
            }
            paint.color = set.color
            paint.strokeWidth = set.lineWidth
            c.drawPath(path, paint)
        }
        c.restore()
        drawValues(c)
        drawCircles(c)
    }
}
