// Stand-in for MPAndroidChart 3.0.x's LineChart (JitPack-only, not served on Maven Central): the Chart with a
// LineChartRenderer, providing the transformer and line data to it.
package com.github.mikephil.charting.charts

import android.content.Context
import android.util.AttributeSet
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider
import com.github.mikephil.charting.renderer.LineChartRenderer
import com.github.mikephil.charting.utils.Transformer

open class LineChart : Chart, LineDataProvider {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun init() {
        super.init()
        renderer = LineChartRenderer(this, animator, viewPortHandler)
    }

    override fun getTransformer(axis: YAxis.AxisDependency): Transformer {
        prepare()
        return trans
    }

    override fun getLineData(): LineData? = data
}
