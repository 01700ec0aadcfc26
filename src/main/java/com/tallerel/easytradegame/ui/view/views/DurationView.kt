/*
 * A compound view that inflates its own layout and shows a count of seconds as zero-padded
 * minutes:seconds text, or hides itself when there is no value.
 */
package com.tallerel.easytradegame.ui.view.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import com.tallerel.easytradegame.R

import java.text.DecimalFormat
import java.util.concurrent.TimeUnit

class DurationView : RelativeLayout {

    companion object {
        private const val TIME_LEFT_PATTERN = "%s:%s"
        private val TIME_UNIT_FORMAT: DecimalFormat = DecimalFormat("00")
    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init()
    }

    /**
     * For example, 125 becomes 2 minutes and 5 seconds, shown as "02:05". Minutes are not wrapped
     * into hours, so 3700 shows "61:40". Null makes the view INVISIBLE, which keeps its layout
     * space.
     */
    fun showDuration(durationInSecs: Int?) {
        if (durationInSecs != null) {
            val timeLeftMin = TimeUnit.MINUTES.convert(durationInSecs.toLong(), TimeUnit.SECONDS)
            val timeLeftSec =
                durationInSecs.toLong() % TimeUnit.SECONDS.convert(1, TimeUnit.MINUTES)
            val timeLeftText = String.format(
                TIME_LEFT_PATTERN, TIME_UNIT_FORMAT.format(timeLeftMin),
                TIME_UNIT_FORMAT.format(timeLeftSec)
            )
            val tvDuration = findViewById<android.widget.TextView>(R.id.tvDurationText)
            tvDuration.text = timeLeftText
            visibility = View.VISIBLE
        } else {
            visibility = View.INVISIBLE
        }
    }

    /**
     * Every constructor runs this, inflating the layout as children of this view so that
     * tvDurationText exists before showDuration is called.
     */
    private fun init(): View {
        return inflate(context, R.layout.view_duration, this)
    }
}
