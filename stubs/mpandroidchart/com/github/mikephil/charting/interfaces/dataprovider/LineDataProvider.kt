// Stand-in for MPAndroidChart 3.0.x's LineDataProvider (JitPack-only, not served on Maven Central): what the
// renderer reads from its chart.
package com.github.mikephil.charting.interfaces.dataprovider

import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.utils.Scale

interface LineDataProvider {
    val data: LineData?
    fun getTransformer(axis: YAxis.AxisDependency): Scale
}
