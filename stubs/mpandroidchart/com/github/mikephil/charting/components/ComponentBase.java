// Stand-in for MPAndroidChart 3.0.x's ComponentBase (JitPack-only, not served on Maven Central): enabled flag and
// text style of a chart component (Java, so Kotlin callers get isEnabled/typeface/textColor/textSize properties).
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.utils.Utils;

public abstract class ComponentBase {
    private boolean mEnabled = true;
    private Typeface mTypeface;
    private int mTextColor = Color.BLACK;
    private float mTextSize = Utils.convertDpToPixel(10f);

    public boolean isEnabled() { return mEnabled; }
    public void setEnabled(boolean enabled) { mEnabled = enabled; }
    public Typeface getTypeface() { return mTypeface; }
    public void setTypeface(Typeface typeface) { mTypeface = typeface; }
    public int getTextColor() { return mTextColor; }
    public void setTextColor(int color) { mTextColor = color; }
    /** Pixels. */
    public float getTextSize() { return mTextSize; }
    /** Takes dp. */
    public void setTextSize(float size) { mTextSize = Utils.convertDpToPixel(size); }
}
