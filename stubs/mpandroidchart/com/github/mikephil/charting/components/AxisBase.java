// Stand-in for MPAndroidChart 3.0.x's AxisBase (JitPack-only, not served on Maven Central): grid/label settings,
// limit lines, the value formatter (a default one with decimals fitting the range when none is set) and the range.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.utils.Utils;

import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AxisBase extends ComponentBase {
    private int mGridColor = Color.GRAY;
    private float mGridLineWidth = Utils.convertDpToPixel(1f);
    private boolean mDrawAxisLine = true;
    private boolean mDrawLabels = true;
    private float mSpaceMax = 0f;
    private int mLabelCount = 6;
    private IAxisValueFormatter mValueFormatter;
    private final List<LimitLine> mLimitLines = new CopyOnWriteArrayList<>();
    /** Range last computed by the chart. */
    public float mAxisMinimum = 0f, mAxisMaximum = 0f;

    public int getGridColor() { return mGridColor; }
    public void setGridColor(int color) { mGridColor = color; }
    /** Pixels. */
    public float getGridLineWidth() { return mGridLineWidth; }
    /** Takes dp. */
    public void setGridLineWidth(float width) { mGridLineWidth = Utils.convertDpToPixel(width); }
    public boolean isDrawAxisLineEnabled() { return mDrawAxisLine; }
    public void setDrawAxisLine(boolean enabled) { mDrawAxisLine = enabled; }
    public boolean isDrawLabelsEnabled() { return mDrawLabels; }
    public void setDrawLabels(boolean enabled) { mDrawLabels = enabled; }
    public float getSpaceMax() { return mSpaceMax; }
    public void setSpaceMax(float space) { mSpaceMax = space; }
    public int getLabelCount() { return mLabelCount; }
    public void setLabelCount(int count) { mLabelCount = count; }
    public void setValueFormatter(IAxisValueFormatter formatter) { mValueFormatter = formatter; }
    public List<LimitLine> getLimitLines() { return mLimitLines; }
    public void addLimitLine(LimitLine line) { mLimitLines.add(line); }
    public void removeLimitLine(LimitLine line) { mLimitLines.remove(line); }

    public IAxisValueFormatter getValueFormatter() {
        if (mValueFormatter != null) return mValueFormatter;
        double step = (mAxisMaximum - mAxisMinimum) / Math.max(1, mLabelCount - 1);
        int digits = step > 0 && step < 1 ? (int) Math.ceil(-Math.log10(step)) : 0;
        DecimalFormat format = new DecimalFormat("#,##0");
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
        return (value, axis) -> format.format(value);
    }
}
