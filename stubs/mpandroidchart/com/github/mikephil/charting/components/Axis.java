// Stand-in for MPAndroidChart 3.0.x's axis settings (JitPack-only, not served on Maven Central): on/off switches, text
// and grid style, label count, extra space after the data, limit lines and the value formatter (a plain one when none
// is set). Java, so Kotlin callers get the property forms, with sizes set in dp and read in px.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.utils.Density;

import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Axis {
    private static final DecimalFormat PLAIN = new DecimalFormat("#,##0.####");

    private boolean enabled = true;
    private boolean drawLabels = true;
    private Typeface typeface;
    private int textColor = Color.BLACK;
    private float textSize = Density.px(12f);
    private int gridColor = Color.GRAY;
    private float gridLineWidth = Density.px(1f);
    private float spaceMax = 0f;
    private int labelCount = 5;
    private IAxisValueFormatter valueFormatter;
    private final List<LimitLine> limitLines = new CopyOnWriteArrayList<>();

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isDrawLabelsEnabled() { return drawLabels; }
    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }
    /** This stand-in draws no axis lines, only the grid. */
    public void setDrawAxisLine(boolean enabled) { }
    public Typeface getTypeface() { return typeface; }
    public void setTypeface(Typeface typeface) { this.typeface = typeface; }
    public int getTextColor() { return textColor; }
    public void setTextColor(int color) { textColor = color; }
    public float getTextSize() { return textSize; }
    public void setTextSize(float dp) { textSize = Density.px(dp); }
    public int getGridColor() { return gridColor; }
    public void setGridColor(int color) { gridColor = color; }
    public float getGridLineWidth() { return gridLineWidth; }
    public void setGridLineWidth(float dp) { gridLineWidth = Density.px(dp); }
    public float getSpaceMax() { return spaceMax; }
    public void setSpaceMax(float space) { spaceMax = space; }
    public int getLabelCount() { return labelCount; }
    public void setLabelCount(int count) { labelCount = count; }
    public List<LimitLine> getLimitLines() { return limitLines; }
    public void addLimitLine(LimitLine line) { limitLines.add(line); }
    public void removeLimitLine(LimitLine line) { limitLines.remove(line); }

    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter != null ? valueFormatter : (value, axis) -> PLAIN.format(value);
    }

    public void setValueFormatter(IAxisValueFormatter formatter) { valueFormatter = formatter; }
}
