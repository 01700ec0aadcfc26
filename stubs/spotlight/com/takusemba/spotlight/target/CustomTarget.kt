// Stand-in for TakuSemba Spotlight 1.x's Target and CustomTarget (1.x API is not served on Maven Central): a point
// (centre of a view in window coordinates), a shape and an overlay view; shown at once, with no reveal.
package com.takusemba.spotlight.target

import android.app.Activity
import android.graphics.PointF
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.takusemba.spotlight.shape.RoundedRectangle
import com.takusemba.spotlight.shape.Shape

interface Target {
    val point: PointF
    val shape: Shape
    val overlay: View?
}

class CustomTarget private constructor(
    override val point: PointF,
    override val shape: Shape,
    override val overlay: View?
) : Target {

    class Builder(private val activity: Activity) {
        private var point = PointF()
        private var shape: Shape = RoundedRectangle(0f, 0f, 0f)
        private var overlay: View? = null

        fun setPoint(view: View) = apply {
            val location = IntArray(2)
            view.getLocationInWindow(location)
            point = PointF(location[0] + view.width / 2f, location[1] + view.height / 2f)
        }

        fun setShape(shape: Shape) = apply { this.shape = shape }

        fun setOverlay(layoutId: Int) = apply {
            overlay = LayoutInflater.from(activity).inflate(layoutId, FrameLayout(activity), false)
        }

        fun setOverlay(view: View) = apply { overlay = view }

        fun setDuration(duration: Long) = this

        fun build() = CustomTarget(point, shape, overlay)
    }
}
