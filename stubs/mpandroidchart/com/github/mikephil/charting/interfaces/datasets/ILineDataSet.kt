// Stand-in for MPAndroidChart 3.0.x's ILineDataSet (JitPack-only, not served on Maven Central): what the renderer reads.
package com.github.mikephil.charting.interfaces.datasets

import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet

interface ILineDataSet {
    val entries: List<Entry>
    val axisDependency: YAxis.AxisDependency
    val color: Int
    val lineWidth: Float
    val mode: LineDataSet.Mode
}
