// Stand-in for MPAndroidChart 3.0.x's Entry, LineDataSet and LineData (JitPack-only, not served on Maven Central).
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.utils.Utils

open class Entry(var x: Float, var y: Float)

class LineDataSet(override val entries: List<Entry>, val label: String) : ILineDataSet {
    enum class Mode { LINEAR, HORIZONTAL_BEZIER }

    override var axisDependency = YAxis.AxisDependency.LEFT
    override var color = Color.rgb(140, 234, 255)
    override var lineWidth = Utils.convertDpToPixel(2.5f)
        set(value) { field = Utils.convertDpToPixel(value) }
    override var mode = Mode.LINEAR
}

class LineData(vararg dataSets: ILineDataSet) {
    val dataSets = dataSets.toList()
    val entryCount get() = dataSets.sumOf { it.entries.size }
}
