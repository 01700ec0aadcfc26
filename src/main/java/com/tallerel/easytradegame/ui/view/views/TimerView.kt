/*
 * Shows a countdown to expirationTime as minutes and seconds in a text view inflated from
 * view_timer, or hides itself once that time is unset or past. Callers must call updateTimer
 * repeatedly, since nothing here schedules ticks. Each call reads the clock, builds the text on
 * the calling thread and applies it either directly or through post onto the UI thread.
 */
package com.tallerel.easytradegame.ui.view.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.tallerel.easytradegame.R
import java.text.DecimalFormat
import java.util.concurrent.TimeUnit

class TimerView : RelativeLayout {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    /**
     * Epoch milliseconds, compared against System.currentTimeMillis; null makes updateTimer hide
     * the view.
     */
    var expirationTime: Long? = null

    /**
     * Method for updating timers.
     * This method can be called from the main ui thread
     */
    fun updateTimer(isExecutedFromMainThread: Boolean = false) {
        // Zero time remaining still counts as valid, so the last instant shows 00:00 rather than
        // hiding.
        fun isValid(endTime: Long?, currentTime: Long) = endTime != null && endTime - currentTime >= 0

        val endTime = expirationTime
        val currentTime = System.currentTimeMillis()

        // The text is computed on the calling thread; only the view update may be posted
        val updateView: () -> Unit = if (isValid(endTime, currentTime)) {
            val timeLeft = (endTime!! - currentTime)

            val timeLeftInSec = TimeUnit.SECONDS.convert(timeLeft, TimeUnit.MILLISECONDS)
            val minutes = TimeUnit.MINUTES.convert(timeLeftInSec, TimeUnit.SECONDS)
            // With 125500 ms left this gives 125 s, minutes 2 and seconds 5, shown as 02:05.
            // Minutes never wrap into hours, so 3700 s shows 61:40.
            val seconds = timeLeftInSec % TimeUnit.SECONDS.convert(1, TimeUnit.MINUTES)

            // One shared format serves the main and background threads
            val finalMinutes = synchronized(TIME_UNIT_FORMAT) { TIME_UNIT_FORMAT.format(minutes) }
            val finalSeconds = synchronized(TIME_UNIT_FORMAT) { TIME_UNIT_FORMAT.format(seconds) }
            String.format(TIME_LEFT_PATTERN, finalMinutes, finalSeconds).let { text ->
                {
                    val textView = findViewById<TextView>(R.id.tvTimerText)
                    textView.text = text
                    visibility = View.VISIBLE
                }
            }
        } else {
            { visibility = View.INVISIBLE }
        }

        if (isExecutedFromMainThread) {
            updateView()
        } else {
            post { updateView() }
        }
    }

    /**
     * The inflated layout must contain tvTimerText, which is looked up on every update.
     */
    private fun init() = RelativeLayout.inflate(context, R.layout.view_timer, this)


    companion object {
        private const val TIME_LEFT_PATTERN = "%s:%s"
        private val TIME_UNIT_FORMAT = DecimalFormat("00")
    }
}
