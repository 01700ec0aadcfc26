/*
 * A RelativeLayout that inflates its own child views on construction and places markers over a
 * chart at pixel coordinates the caller supplies. The current spot is an animated marker centred
 * on a point, with an optional label following its height. The open spot is a label placed at a
 * given y, whose background shows a positive or neutral color. Every constructor runs init, so the
 * children exist before any show method runs. Passing null hides the related views.
 */
package com.tallerel.easytradegame.ui.view.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import com.github.mikephil.charting.utils.MPPointD
import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.ui.interfaces.main.charts.UIColor

class SpotsChartOverlay: RelativeLayout {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    fun showCurrentSpot(position: MPPointD?, label: String?) {
        if (position != null) {
            val rlSpot = findViewById<RelativeLayout>(R.id.rlSpot)
            // Subtracting half the width and height centres the marker on the point; before the
            // first layout pass both sizes are zero, so the marker's corner sits on the point.
            rlSpot.x = position.x.toFloat() - rlSpot.width / 2f
            rlSpot.y = position.y.toFloat() - rlSpot.height / 2f
            rlSpot.visibility = View.VISIBLE

            if (label != null) {
                val tvCurrentSpotLabel = findViewById<android.widget.TextView>(R.id.tvCurrentSpotLabel)
                // Only y is set, so the label keeps its x from the layout and tracks the spot
                // vertically.
                tvCurrentSpotLabel.y = position.y.toFloat() - tvCurrentSpotLabel.height / 2f
                tvCurrentSpotLabel.text = label
                tvCurrentSpotLabel.visibility = View.VISIBLE
            } else {
                val tvCurrentSpotLabel = findViewById<android.widget.TextView>(R.id.tvCurrentSpotLabel)
                tvCurrentSpotLabel.visibility = View.INVISIBLE
            }
        } else {
            val rlSpot = findViewById<RelativeLayout>(R.id.rlSpot)
            rlSpot.visibility = View.INVISIBLE

            val tvCurrentSpotLabel = findViewById<android.widget.TextView>(R.id.tvCurrentSpotLabel)
            tvCurrentSpotLabel.visibility = View.INVISIBLE
        }
    }

    fun showOpenSpot(labelParams: Pair<Float, String>?) {
        showSpot(findViewById<android.widget.TextView>(R.id.tvOpenSpotLabel), labelParams)
    }

    fun changeOpenSpotColor(color: UIColor) {
        changeSpotColor(findViewById<android.widget.TextView>(R.id.tvOpenSpotLabel), color)
    }

    private fun init() {
        // Using this as the root attaches the inflated children to this view, which the
        // findViewById calls depend on.
        RelativeLayout.inflate(context, R.layout.view_spots_chart_overlay, this)

        val vSpotBackground = findViewById<View>(R.id.vSpotBackground)
        vSpotBackground.startAnimation(AnimationUtils.loadAnimation(context, R.anim.current_spot_background))
    }

    private fun showSpot(label: android.widget.TextView, labelParams: Pair<Float, String>?) {
        if (labelParams != null) {
            // A y of 200 with a label height of 40 puts the label's top at 180, centring it on
            // that height.
            label.y = labelParams.first - label.height / 2f
            label.text = labelParams.second
            label.visibility = View.VISIBLE
        } else
            label.visibility = View.INVISIBLE
    }

    private fun changeSpotColor(label: View, color: UIColor) {
        // Because this when is used as an expression, it must cover every UIColor case.
        val background = when(color) {
            UIColor.POSITIVE -> R.drawable.background_spot_label_positive
            UIColor.NEUTRAL -> R.drawable.background_spot_label_neutral
        }

        label.setBackgroundResource( background )
    }
}
