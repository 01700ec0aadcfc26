// Stand-in for TakuSemba Spotlight 1.x's Shape and RoundedRectangle (1.x API is not served on Maven Central): draws
// the highlight centred on the target point.
package com.takusemba.spotlight.shape

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF

interface Shape {
    fun draw(canvas: Canvas, point: PointF, paint: Paint)
}

class RoundedRectangle(private val height: Float, private val width: Float, private val radius: Float) : Shape {
    override fun draw(canvas: Canvas, point: PointF, paint: Paint) {
        val halfWidth = width / 2
        val halfHeight = height / 2
        canvas.drawRoundRect(point.x - halfWidth, point.y - halfHeight, point.x + halfWidth, point.y + halfHeight, radius, radius, paint)
    }
}
