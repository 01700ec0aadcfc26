/*
 * A custom MPAndroidChart line chart that plots spot values against time on the right axis and
 * reports where the newest spot lands on screen. The library constructor first calls the
 * overridden init(), which installs a renderer without value labels or circles and hides touch,
 * legend, description, left axis and x labels. The secondary constructor body then applies XML
 * attributes through init(attrs). Callers must set the executor and the change listener before
 * show: show builds the data set on that executor, then posts the swap and the listener call to
 * the UI thread. Timestamps become float x values through the companion's 500 ms base.
 */
package com.tallerel.easytradegame.ui.view.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.util.DisplayMetrics

import androidx.core.content.res.ResourcesCompat

import com.github.mikephil.charting.animation.ChartAnimator
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider
import com.github.mikephil.charting.renderer.LineChartRenderer
import com.github.mikephil.charting.utils.MPPointD
import com.github.mikephil.charting.utils.ViewPortHandler
import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.data.models.Spot
import com.tallerel.easytradegame.ui.interfaces.main.charts.UIColor

import java.text.DecimalFormat
import java.util.concurrent.Executor

class SpotsChart : LineChart {

    /**
     * Lateinit, so calling show before setExecutor throws UninitializedPropertyAccessException.
     */
    private lateinit var executor: Executor
    /**
     * Lateinit, and it is invoked inside the posted block, so a missing listener throws on the UI
     * thread after the data has already been swapped.
     */
    private lateinit var changeListener: (MPPointD?, String?) -> Unit

    /**
     * The two limit lines currently on the right axis, kept so the next showSpotLines can remove
     * them; null when none are shown.
     */
    private var spotLimitLines: Pair<LimitLine, LimitLine>? = null

    /**
     * Despite the name, this is a multiplier on the shown time span that gives the empty x space
     * after the last spot; 0 adds none.
     */
    private var yAxisOffset = 0f

    private var lineColor = DEFAULT_COLOR
    /**
     * Property initializers run after the library constructor but before init(attrs), so these
     * defaults are set first and attributes can then override them.
     */
    private var lineWidth = toDp(context, DEFAULT_WIDTH_PX)
    private var lineCubic = DEFAULT_LINE_CUBIC

    private var spotLineNeutralColor = DEFAULT_COLOR
    private var spotLinePositiveColor = DEFAULT_COLOR
    private var spotLineWidth = toDp(context, DEFAULT_WIDTH_PX)
    private var dashLineLineLength = 10f;
    private var dashLineSpaceLength = DEFAULT_DASH_LINE_SPACING;

    /**
     * Draws lines like LineChartRenderer but makes drawValues and drawCircles no-ops, so points
     * get no value text and no circle markers.
     */
    class Renderer(
        chart: LineDataProvider?,
        animator: ChartAnimator?,
        viewPortHandler: ViewPortHandler?
    ) : LineChartRenderer(chart, animator, viewPortHandler) {
        override fun drawValues(c: Canvas?) = Unit
        override fun drawCircles(c: Canvas?) = Unit
    }

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs)
    }

    /**
     * Called from the LineChart constructor, before this class's own properties are initialized,
     * so it only touches library-owned state.
     */
    override fun init() {
        super.init()
        renderer = Renderer(this, animator, viewPortHandler)
        setTouchEnabled(false)
        setNoDataText(null)
        legend.isEnabled = false
        description.isEnabled = false
        axisLeft.isEnabled = false
        axisRight.setDrawAxisLine(false)
        axisRight.typeface = ResourcesCompat.getFont(context, R.font.roboto_condensed)
        xAxis.setDrawLabels(false)
        xAxis.setDrawAxisLine(false)
    }

    fun setExecutor(executor: Executor) {
        this.executor = executor
    }

    fun setChangeListener(changeListener: (MPPointD?, String?) -> Unit) {
        this.changeListener = changeListener
    }

    /**
     * Spots are taken in the set's iteration order: the first and last elements bound the time
     * range, and the last is reported as the latest. A null or empty set gives zero extra space,
     * an empty data set and a (null, null) report.
     */
    fun show(spots: Set<Spot>?) {
        executor.execute {
            val firstSpot = spots?.firstOrNull()
            val latestSpot = spots?.lastOrNull()
            // Example: with first and last spots 10 minutes apart (1200 units of 500 ms) and
            // yAxisOffset 0.1, spaceMax is 120 units, about one minute of blank space.
            val spaceMax = calculateXAxisSpaceMax(firstSpot, latestSpot)
            val lineData = LineData(newDataSet(spots))

            // The data is swapped, redrawn and reported on the UI thread, which draws the chart.
            post {
                xAxis.spaceMax = spaceMax
                data = lineData
                invalidate()

                // Reports the latest spot's pixel position on the right-axis transform and its
                // label text, from the same formatter the axis uses, or nulls when there are no
                // spots.
                changeListener.invoke(
                    latestSpot?.let { spot ->
                        getTransformer(YAxis.AxisDependency.RIGHT)
                            .getPixelForValues(toFloat(spot.timestamp), spot.value)
                    },
                    latestSpot?.let { spot ->
                        axisRight.valueFormatter.getFormattedValue(spot.value, axisRight)
                    }
                )
            }
        }
    }

    fun changeSpotsFormat(format: DecimalFormat?) {
        // The DecimalFormat is wrapped as the axis formatter, which also produces the text
        // returned by show and getLabelParams.
        axisRight.valueFormatter = format?.let { IAxisValueFormatter { value, _ -> it.format(value) } }
        invalidate()
    }

    /**
     * Each pair holds a value and a UIColor. The first becomes a solid limit line and the second a
     * dashed one. A null argument only clears the current lines.
     */
    fun showSpotLines(
        spotsArgs: Pair<Pair<Double, UIColor>, Pair<Double, UIColor>>?
    ) {
        // The lines change on the UI thread, which draws them.
        post {
            // The old lines are removed before new ones are added, so the axis never holds more
            // than this chart's two spot lines.
            spotLimitLines?.let { (limitLine1, limitLine2) ->
                axisRight.removeLimitLine(limitLine1)
                axisRight.removeLimitLine(limitLine2)
                spotLimitLines = null
            }


            spotsArgs?.let { (spot1, spot2) ->
                val spot1Line = LimitLine(spot1.first.toFloat())
                spot1Line.setLineColorAndDefaultWidth(spot1.second)
                axisRight.addLimitLine(spot1Line)
                val spot2Line = LimitLine(spot2.first.toFloat())
                spot2Line.setLineColorAndDefaultWidth(spot2.second)
                spot2Line.enableDashedLine(dashLineLineLength, dashLineSpaceLength, 0f)
                axisRight.addLimitLine(spot2Line)
                spotLimitLines = spot1Line to spot2Line
            }

            invalidate()
        }
    }

    /**
     * Maps a value to its pixel y on the right axis and to its formatted text. The x passed is 0
     * because only y is used, and a null value gives null.
     */
    fun getLabelParams(value: Float?): Pair<Float, String>? =
        value?.let { floatValue ->
            val y = getTransformer(YAxis.AxisDependency.RIGHT).getPixelForValues(0f, floatValue).y.toFloat()
            val formattedValue = axisRight.valueFormatter.getFormattedValue(floatValue, axisRight)
            Pair(y, formattedValue)
        }

    /**
     * Runs only when XML attributes exist. Each missing attribute falls back to the current axis
     * value or to a companion default, and the typed array must be recycled afterwards.
     */
    private fun init(attrs: AttributeSet?) {
        attrs?.let{
            val typeArray = context.theme.obtainStyledAttributes(attrs, R.styleable.SpotsChart, 0, 0)
            val gridColor = typeArray.getColor(R.styleable.SpotsChart_gridColor, xAxis.gridColor)
            axisRight.gridColor = gridColor
            xAxis.gridColor = gridColor
            // Dimensions come back in pixels and are scaled by toDp before being handed to the
            // chart.
            val gridLineWidth = toDp(context, typeArray.getDimension(R.styleable.SpotsChart_gridLineWidth, xAxis.gridLineWidth))
            axisRight.gridLineWidth = gridLineWidth
            xAxis.gridLineWidth = gridLineWidth
            axisRight.textColor = typeArray.getColor(R.styleable.SpotsChart_textColor, axisRight.textColor)
            axisRight.textSize = toDp(context, typeArray.getDimension(R.styleable.SpotsChart_textSize, axisRight.textSize))
            axisRight.labelCount = typeArray.getInteger(R.styleable.SpotsChart_labelCount, axisRight.labelCount)
            lineColor = typeArray.getColor(R.styleable.SpotsChart_lineColor, DEFAULT_COLOR)
            lineWidth = toDp(context, typeArray.getDimension(R.styleable.SpotsChart_lineWidth, DEFAULT_WIDTH_PX))
            lineCubic = typeArray.getBoolean(R.styleable.SpotsChart_lineCubic, DEFAULT_LINE_CUBIC)
            // The default of 0 gives calculateXAxisSpaceMax a result of 0.
            yAxisOffset = typeArray.getFloat(R.styleable.SpotsChart_yAxisOffset, DEFAULT_OFFSET_PERCENT)
            spotLineNeutralColor = typeArray.getColor(R.styleable.SpotsChart_spotLineNeutralColor, DEFAULT_COLOR)
            spotLinePositiveColor = typeArray.getColor(R.styleable.SpotsChart_spotLinePositiveColor, DEFAULT_COLOR)
            spotLineWidth = toDp(context, typeArray.getDimension(R.styleable.SpotsChart_spotLineWidth, DEFAULT_WIDTH_PX))
            dashLineLineLength = typeArray.getFloat(R.styleable.SpotsChart_dashLineLineLength, 10f)
            dashLineSpaceLength = typeArray.getFloat(R.styleable.SpotsChart_dashLineSpaceLength, DEFAULT_DASH_LINE_SPACING)

            typeArray.recycle()
        }
    }

    // Extra space after the last spot, proportional to the shown time range.
    private fun calculateXAxisSpaceMax(firstSpot: Spot?, latestSpot: Spot?): Float =
        if (firstSpot != null && latestSpot != null) {
            (toFloat(latestSpot.timestamp) - toFloat(firstSpot.timestamp)) * yAxisOffset
        } else {
            0f
        }

    private fun newDataSet(spots: Set<Spot>?): LineDataSet {
        // Each spot becomes one entry, with x as the converted timestamp and y as the value, in
        // set order.
        val entries = spots?.map { spot -> Entry(toFloat(spot.timestamp), spot.value) } ?: emptyList()
        return LineDataSet(entries, SET_LABEL).apply {
            axisDependency = YAxis.AxisDependency.RIGHT
            color = lineColor
            lineWidth = this@SpotsChart.lineWidth
            // Cubic mode draws horizontal Bezier curves, otherwise straight segments.
            mode = if (lineCubic) LineDataSet.Mode.HORIZONTAL_BEZIER else LineDataSet.Mode.LINEAR
        }
    }



    /**
     * Maps the UIColor to the configured positive or neutral color and applies the shared spot
     * line width.
     */
    private fun LimitLine.setLineColorAndDefaultWidth(color: UIColor) {
        this.lineColor =
            when (color) {
                UIColor.POSITIVE -> spotLinePositiveColor
                UIColor.NEUTRAL -> spotLineNeutralColor
            }
        lineWidth = spotLineWidth

    }

    companion object {

        private const val DEFAULT_COLOR = Color.WHITE
        private const val DEFAULT_WIDTH_PX = 5f
        private const val DEFAULT_LINE_CUBIC = true
        private const val DEFAULT_OFFSET_PERCENT = 0f
        private const val DEFAULT_DASH_LINE_SPACING = 10f

        private const val SET_LABEL = "set"

        // Timestamps are kept in 500 ms units, relative to 12 hours before startup.
        private val BASE_TIMESTAMP = (System.currentTimeMillis() - (1000 * 60 * 60 * 12L)) / 500L

        /**
         * Integer division drops the remainder, so timestamps within the same 500 ms step share an
         * x value. A spot exactly at startup maps to 86400, that is 12 h divided by 500 ms.
         */
        fun toFloat(timestamp: Long): Float = (timestamp / 500L - BASE_TIMESTAMP).toFloat()
        private fun toLong(timestamp: Float): Long = ((timestamp + BASE_TIMESTAMP) * 500f).toLong()

        /**
         * Divides by density relative to 160 dpi. For example, 5 px at 480 dpi gives 5 × 160 / 480
         * ≈ 1.67.
         */
        private fun toDp(context: Context, px: Float): Float {
            val displayMetrics = context.resources.displayMetrics
            return px * DisplayMetrics.DENSITY_DEFAULT / displayMetrics.densityDpi
        }

    }
}
