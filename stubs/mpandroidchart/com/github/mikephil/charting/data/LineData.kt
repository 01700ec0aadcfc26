// Stand-in for MPAndroidChart 3.0.x's Entry, LineDataSet and LineData (JitPack-only, not served on Maven Central).
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.utils.Density

class Entry(val x: Float, val y: Float)

/**
 * The label is dropped, while MPAndroidChart keeps it as the legend label.
 */
class LineDataSet(val entries: List<Entry>, label: String) {
    enum class Mode { LINEAR, HORIZONTAL_BEZIER }

    var axisDependency = YAxis.AxisDependency.LEFT
    var color = Color.BLACK
    var lineWidth = Density.px(1f)
        set(value) { field = Density.px(value) }
    var mode = Mode.LINEAR
}

class LineData(vararg dataSets: LineDataSet) {
    val dataSets = dataSets.toList()
    val entryCount get() = dataSets.sumOf { it.entries.size }
}
