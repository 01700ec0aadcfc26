// Stand-in for MPAndroidChart 3.0.x's ChartAnimator (JitPack-only, not served on Maven Central): holds the x phase
// (share of entries drawn) read by the renderer; no animation is run.
package com.github.mikephil.charting.animation

class ChartAnimator {
    var phaseX = 1f
}
