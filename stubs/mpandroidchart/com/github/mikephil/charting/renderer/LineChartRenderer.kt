// Stand-in for MPAndroidChart 3.0.x's DataRenderer and LineChartRenderer (JitPack-only, not served on Maven Central):
// draws each data set's line (straight or horizontal bezier), its values and its point circles.
package com.github.mikephil.charting.renderer

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import com.github.mikephil.charting.animation.ChartAnimator
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.utils.MPPointD
import com.github.mikephil.charting.utils.Utils
import com.github.mikephil.charting.utils.ViewPortHandler
import java.text.DecimalFormat
import kotlin.math.ceil

abstract class DataRenderer(protected val animator: ChartAnimator?, protected val viewPortHandler: ViewPortHandler?) {
    abstract fun drawData(c: Canvas?)
    abstract fun drawValues(c: Canvas?)
    abstract fun drawExtras(c: Canvas?)
}

open class LineChartRenderer(
    protected val chart: LineDataProvider?,
    animator: ChartAnimator?,
    viewPortHandler: ViewPortHandler?
) : DataRenderer(animator, viewPortHandler) {
    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private fun sets() = chart?.getLineData()?.dataSets.orEmpty()

    private fun points(set: ILineDataSet): List<MPPointD> {
        val transformer = chart!!.getTransformer(set.axisDependency)
        val count = ceil(set.entries.size * (animator?.phaseX ?: 1f)).toInt()
        return set.entries.take(count).map { transformer.getPixelForValues(it.x, it.y) }
    }

    override fun drawData(c: Canvas?) {
        c ?: return
        c.save()
        viewPortHandler?.let { c.clipRect(it.contentRect) }
        for (set in sets()) {
            val path = Path()
            val pts = points(set)
            pts.forEachIndexed { i, p ->
                val x = p.x.toFloat()
                val y = p.y.toFloat()
                if (i == 0) path.moveTo(x, y)
                else if (set.mode == LineDataSet.Mode.HORIZONTAL_BEZIER) {
                    val prev = pts[i - 1]
                    val mid = ((prev.x + p.x) / 2).toFloat()
                    path.cubicTo(mid, prev.y.toFloat(), mid, y, x, y)
                } else path.lineTo(x, y)
            }
            paint.style = Paint.Style.STROKE
            paint.color = set.color
            paint.strokeWidth = set.lineWidth
            c.drawPath(path, paint)
        }
        c.restore()
    }

    override fun drawValues(c: Canvas?) {
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = Utils.convertDpToPixel(9f)
        val format = DecimalFormat("#,##0.0#####")
        for (set in sets()) {
            paint.color = set.color
            points(set).zip(set.entries) { p, e -> c?.drawText(format.format(e.y), p.x.toFloat(), p.y.toFloat() - paint.textSize, paint) }
        }
    }

    override fun drawExtras(c: Canvas?) = drawCircles(c)

    protected open fun drawCircles(c: Canvas?) {
        paint.style = Paint.Style.FILL
        for (set in sets()) {
            paint.color = set.color
            for (p in points(set)) c?.drawCircle(p.x.toFloat(), p.y.toFloat(), Utils.convertDpToPixel(4f), paint)
        }
    }
}
