// Stand-in for TakuSemba Spotlight 1.x's Spotlight (1.x API is not served on Maven Central): start() lays a tinted
// FrameLayout over the activity's decor view, shows each target's overlay with the target's shape cleared out,
// closeCurrentTarget() moves on (or closes after the last), closeSpotlight() removes it. Everything shows at once: the
// app asks for no fade or reveal (duration 0).
package com.takusemba.spotlight

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.ViewGroup
import android.widget.FrameLayout
import com.takusemba.spotlight.target.Target

class Spotlight private constructor(private val activity: Activity) {
    private var overlayColor = Color.argb(0xBF, 0, 0, 0)
    private var targets: List<Target> = emptyList()
    private var closedOnTouchedOutside = false
    private var view: SpotlightView? = null
    private var current = -1

    fun setOverlayColor(overlayColorRes: Int) = apply { overlayColor = activity.getColor(overlayColorRes) }

    fun setDuration(duration: Long) = this

    fun setTargets(vararg targets: Target) = apply { this.targets = targets.toList() }

    fun setClosedOnTouchedOutside(closedOnTouchedOutside: Boolean) = apply { this.closedOnTouchedOutside = closedOnTouchedOutside }

    fun start() {
        val spotlightView = SpotlightView(activity, overlayColor)
        // Touches not taken by the overlay's own views land here.
        spotlightView.setOnClickListener { if (closedOnTouchedOutside) closeCurrentTarget() }
        (activity.window.decorView as ViewGroup).addView(spotlightView,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        view = spotlightView
        showTarget(0)
    }

    fun closeCurrentTarget() {
        if (view == null) return
        if (current + 1 < targets.size) showTarget(current + 1) else closeSpotlight()
    }

    fun closeSpotlight() {
        view?.let { (it.parent as? ViewGroup)?.removeView(it) }
        view = null
    }

    private fun showTarget(index: Int) {
        current = index
        view?.show(targets.getOrNull(index))
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity) = Spotlight(activity)
    }
}

internal class SpotlightView(context: Context, private val overlayColor: Int) : FrameLayout(context) {
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    private var target: Target? = null

    init {
        setWillNotDraw(false)
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    fun show(target: Target?) {
        removeAllViews()
        this.target = target
        target?.overlay?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            addView(it)
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(overlayColor)
        target?.let { it.shape.draw(canvas, it.point, clearPaint) }
    }
}
