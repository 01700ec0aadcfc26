// Stand-in for MPAndroidChart 3.0.x's LineChart (JitPack-only, not served on Maven Central): a View that keeps the line
// data, axes and limit lines, fits the values into its area and draws the grid, the y-axis labels, the data (through
// its renderer) and the limit lines. It takes no touch gestures and draws nothing while it has no data.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.animation.ChartAnimator
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider
import com.github.mikephil.charting.renderer.LineChartRenderer
import com.github.mikephil.charting.utils.Density
import com.github.mikephil.charting.utils.Scale
import com.github.mikephil.charting.utils.ViewPortHandler
import kotlin.math.abs

open class LineChart : View, LineDataProvider {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    val animator = ChartAnimator()
    val viewPortHandler = ViewPortHandler()
    var renderer: LineChartRenderer? = null
    val legend = Legend()
    val description = Description()
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    override var data: LineData? = null
    private val scale = Scale(viewPortHandler)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        init()
    }

    protected open fun init() {
        setWillNotDraw(false)
        renderer = LineChartRenderer(this, animator, viewPortHandler)
    }

    fun setTouchEnabled(enabled: Boolean) = Unit

    fun setNoDataText(text: String?) = Unit

    /** Fits the data: x from the first entry to the last plus xAxis.spaceMax, y with a tenth of its range above and below. */
    override fun getTransformer(axis: YAxis.AxisDependency): Scale {
        // The axis argument is ignored: both y axes share this one fitted range, whereas
        // MPAndroidChart scales the left and right axes separately.
        val entries = data?.dataSets.orEmpty().flatMap { it.entries }
        scale.xMin = entries.minOfOrNull { it.x } ?: 0f
        scale.xMax = maxOf((entries.maxOfOrNull { it.x } ?: 1f) + xAxis.spaceMax, scale.xMin + 1e-3f)
        val low = entries.minOfOrNull { it.y } ?: 0f
        val high = entries.maxOfOrNull { it.y } ?: 1f
        val margin = (if (high > low) high - low else maxOf(abs(high), 1f)) / 10
        scale.yMin = low - margin
        scale.yMax = high + margin
        val edge = Density.px(8f)
        fun side(axis: YAxis) = edge + if (labelsShown(axis)) labels(axis).maxOf { textPaint(axis).measureText(it.second) } else 0f
        viewPortHandler.area.set(side(axisLeft), edge, width - side(axisRight), height - edge)
        return scale
    }

    /**
     * Legend and description are never drawn here, whatever their isEnabled flags, unlike
     * MPAndroidChart, which draws both when enabled.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if ((data?.entryCount ?: 0) == 0) return
        val scale = getTransformer(YAxis.AxisDependency.RIGHT)
        val r = viewPortHandler.area
        paint.style = Paint.Style.STROKE
        // Only evenly spaced vertical grid lines are drawn, with no x-axis labels, unlike
        // MPAndroidChart, which labels the x axis and puts its grid at the label values.
        if (xAxis.isEnabled) {
            paint.color = xAxis.gridColor
            paint.strokeWidth = xAxis.gridLineWidth
            val lines = xAxis.labelCount.coerceAtLeast(2)
            for (i in 0 until lines) (r.left + i * r.width() / (lines - 1)).let { canvas.drawLine(it, r.top, it, r.bottom, paint) }
        }
        for (axis in listOf(axisLeft, axisRight)) if (axis.isEnabled) for ((value, label) in labels(axis)) {
            val y = scale.getPixelForValues(0f, value).y.toFloat()
            paint.color = axis.gridColor
            paint.strokeWidth = axis.gridLineWidth
            canvas.drawLine(r.left, y, r.right, y, paint)
            if (labelsShown(axis)) {
                val left = axis === axisLeft
                canvas.drawText(label, if (left) r.left - Density.px(4f) else r.right + Density.px(4f), y + axis.textSize / 3,
                    textPaint(axis).apply { textAlign = if (left) Paint.Align.RIGHT else Paint.Align.LEFT })
            }
        }
        renderer?.draw(canvas)
        for (axis in listOf(axisLeft, axisRight)) for (limit in axis.limitLines) {
            val y = scale.getPixelForValues(0f, limit.limit).y.toFloat()
            paint.color = limit.lineColor
            paint.strokeWidth = limit.lineWidth
            paint.pathEffect = limit.dashPathEffect
            canvas.drawLine(r.left, y, r.right, y, paint)
            paint.pathEffect = null
        }
    }

    private fun labelsShown(axis: YAxis) = axis.isEnabled && axis.isDrawLabelsEnabled

    /** labelCount values spread evenly over the fitted y range, with their labels. */
    private fun labels(axis: YAxis): List<Pair<Float, String>> {
        val n = axis.labelCount.coerceAtLeast(2)
        return (0 until n).map { i ->
            val value = scale.yMin + i * (scale.yMax - scale.yMin) / (n - 1)
            value to axis.valueFormatter.getFormattedValue(value, axis)
        }
    }

    private fun textPaint(axis: YAxis) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = axis.textColor
        textSize = axis.textSize
        typeface = axis.typeface
    }
}
