// Stand-in for MPAndroidChart 3.0.x's IAxisValueFormatter (JitPack-only, not served on Maven Central; removed in 3.1).
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.Axis;

public interface IAxisValueFormatter {
    String getFormattedValue(float value, Axis axis);
}
