// Stand-in for MPAndroidChart 3.0.x's ChartAnimator (JitPack-only, not served on Maven Central): the chart hands it to
// its renderer; this stand-in runs no animation, so it holds nothing.
package com.github.mikephil.charting.animation

class ChartAnimator
