// Stand-in for MPAndroidChart 3.0.x's LineDataProvider (JitPack-only, not served on Maven Central).
package com.github.mikephil.charting.interfaces.dataprovider

import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.utils.Transformer

interface LineDataProvider {
    fun getTransformer(axis: YAxis.AxisDependency): Transformer
    fun getLineData(): LineData?
}
