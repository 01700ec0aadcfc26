// Stand-in for MPAndroidChart 3.0.x's Chart/BarLineChartBase (JitPack-only, not served on Maven Central): a View that
// keeps data, axes and limit lines, maps values to pixels and draws grid, labels, limit lines and (via renderer) data.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.github.mikephil.charting.animation.ChartAnimator
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.renderer.DataRenderer
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.Utils
import com.github.mikephil.charting.utils.ViewPortHandler
import kotlin.math.abs

abstract class Chart : View {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    val animator = ChartAnimator()
    val viewPortHandler = ViewPortHandler()
    var renderer: DataRenderer? = null
    val legend = Legend()
    val description = Description()
    val xAxis = XAxis()
    val axisLeft = YAxis(YAxis.AxisDependency.LEFT)
    val axisRight = YAxis(YAxis.AxisDependency.RIGHT)
    var data: LineData? = null
    protected val trans = Transformer(viewPortHandler)
    private var touchEnabled = true
    private var noDataText: String? = "No chart data available."
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        init()
    }

    protected open fun init() = setWillNotDraw(false)

    fun setTouchEnabled(enabled: Boolean) { touchEnabled = enabled }

    fun setNoDataText(text: String?) { noDataText = text }

    override fun onTouchEvent(event: MotionEvent): Boolean = touchEnabled && super.onTouchEvent(event)

    /** Computes the value ranges (x extended by xAxis.spaceMax, y padded by 10 %) and the content rect. */
    protected fun prepare() {
        val entries = data?.dataSets.orEmpty().flatMap { it.entries }
        val xMin = entries.minOfOrNull { it.x } ?: 0f
        val xMax = maxOf((entries.maxOfOrNull { it.x } ?: 1f) + xAxis.spaceMax, xMin + 1e-3f)
        val yLo = entries.minOfOrNull { it.y } ?: 0f
        val yHi = entries.maxOfOrNull { it.y } ?: 1f
        val pad = (if (yHi > yLo) yHi - yLo else maxOf(abs(yHi), 1f)) * 0.1f
        xAxis.mAxisMinimum = xMin; xAxis.mAxisMaximum = xMax
        for (axis in listOf(axisLeft, axisRight)) { axis.mAxisMinimum = yLo - pad; axis.mAxisMaximum = yHi + pad }
        val min = Utils.convertDpToPixel(10f)
        fun side(axis: YAxis) = if (axis.isEnabled && axis.isDrawLabelsEnabled)
            min + axis.labelValues().maxOf { textPaint(axis).measureText(axis.valueFormatter.getFormattedValue(it, axis)) } else min
        val bottom = if (xAxis.isEnabled && xAxis.isDrawLabelsEnabled) min + xAxis.textSize * 1.5f else min
        viewPortHandler.restrainViewPort(side(axisLeft), min, side(axisRight), bottom, width.toFloat(), height.toFloat())
        trans.prepareMatrixValuePx(xMin, xMax - xMin, yLo - pad, yHi - yLo + 2 * pad)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val d = data
        if (d == null || d.entryCount == 0) {
            noDataText?.takeIf { it.isNotEmpty() }?.let {
                paint.textAlign = Paint.Align.CENTER
                canvas.drawText(it, width / 2f, height / 2f, paint)
            }
            return
        }
        prepare()
        val r = viewPortHandler.contentRect
        paint.style = Paint.Style.STROKE
        if (xAxis.isEnabled) {
            for (v in xAxis.labelValues()) trans.getPixelForValues(v, 0f).x.toFloat().let { line(canvas, it, r.top, it, r.bottom, xAxis) }
            if (xAxis.isDrawAxisLineEnabled) line(canvas, r.left, r.bottom, r.right, r.bottom, xAxis)
        }
        for (axis in listOf(axisLeft, axisRight)) if (axis.isEnabled) {
            for (v in axis.labelValues()) trans.getPixelForValues(0f, v).y.toFloat().let { line(canvas, r.left, it, r.right, it, axis) }
            val x = if (axis === axisLeft) r.left else r.right
            if (axis.isDrawAxisLineEnabled) line(canvas, x, r.top, x, r.bottom, axis)
        }
        renderer?.drawData(canvas)
        for (axis in listOf(axisLeft, axisRight)) for (limit in axis.limitLines) {
            val y = trans.getPixelForValues(0f, limit.limit).y.toFloat()
            paint.color = limit.lineColor
            paint.strokeWidth = limit.lineWidth
            paint.pathEffect = limit.dashPathEffect
            canvas.drawLine(r.left, y, r.right, y, paint)
            paint.pathEffect = null
        }
        if (xAxis.isEnabled && xAxis.isDrawLabelsEnabled) for (v in xAxis.labelValues()) canvas.drawText(
            xAxis.valueFormatter.getFormattedValue(v, xAxis), trans.getPixelForValues(v, 0f).x.toFloat(),
            r.bottom + xAxis.textSize * 1.2f, textPaint(xAxis).apply { textAlign = Paint.Align.CENTER })
        for (axis in listOf(axisLeft, axisRight)) if (axis.isEnabled && axis.isDrawLabelsEnabled) {
            val p = textPaint(axis).apply { textAlign = if (axis === axisLeft) Paint.Align.RIGHT else Paint.Align.LEFT }
            val x = if (axis === axisLeft) r.left - Utils.convertDpToPixel(5f) else r.right + Utils.convertDpToPixel(5f)
            for (v in axis.labelValues()) canvas.drawText(axis.valueFormatter.getFormattedValue(v, axis), x,
                trans.getPixelForValues(0f, v).y.toFloat() + axis.textSize / 3f, p)
        }
        renderer?.drawValues(canvas)
        renderer?.drawExtras(canvas)
    }

    private fun line(canvas: Canvas, x0: Float, y0: Float, x1: Float, y1: Float, axis: AxisBase) {
        paint.color = axis.gridColor
        paint.strokeWidth = axis.gridLineWidth
        canvas.drawLine(x0, y0, x1, y1, paint)
    }

    private fun textPaint(axis: AxisBase) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = axis.textColor; textSize = axis.textSize; typeface = axis.typeface
    }

    private fun AxisBase.labelValues(): List<Float> {
        val n = labelCount.coerceAtLeast(2)
        return (0 until n).map { mAxisMinimum + it * (mAxisMaximum - mAxisMinimum) / (n - 1) }
    }
}
