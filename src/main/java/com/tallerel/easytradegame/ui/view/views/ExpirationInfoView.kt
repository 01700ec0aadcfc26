/*
 * A compound view that shows the time left until an expiration moment given in epoch milliseconds,
 * together with that moment as an HH:mm clock time, on a custom TextView in its own layout.
 * Callers set expirationTime and then call updateTimer. updateTimer builds the countdown text and
 * applies it either directly or by posting to the view's queue, depending on the caller's thread
 * flag.
 */
package com.tallerel.easytradegame.ui.view.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import com.tallerel.easytradegame.R

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class ExpirationInfoView : RelativeLayout {

    companion object {
        private const val TIME_LEFT_PATTERN = "%s:%s"
        private val DATE_FORMAT: SimpleDateFormat = SimpleDateFormat("HH:mm", Locale.US)
        private val TIME_UNIT_FORMAT: DecimalFormat = DecimalFormat("00")
    }

    /**
     * Epoch milliseconds, compared against System.currentTimeMillis; null hides the info on the
     * next update.
     */
    var expirationTime: Long? = null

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
     * Pass true only when already on the main thread; otherwise the view changes are posted so
     * that they run on the UI thread.
     */
    fun updateTimer(isExecutedFromMainThread: Boolean = false) {
        val expTime = expirationTime
        val currentTime = System.currentTimeMillis()
        // A missing or already passed expiration time hides the info
        if (expTime != null && (expTime - currentTime) >= 0) {
            // The integer conversion truncates: 90,500 ms left gives 90 s, which is 1 minute 30
            // seconds, shown as "01:30". Exactly zero time left still shows "00:00".
            val timeLeftSec = TimeUnit.SECONDS.convert(
                expTime - currentTime,
                TimeUnit.MILLISECONDS
            )
            val timeLeftMin = TimeUnit.MINUTES.convert(timeLeftSec, TimeUnit.SECONDS)
            val timeLeftSecOfMin = timeLeftSec % TimeUnit.SECONDS.convert(1, TimeUnit.MINUTES)
            val timeLeftText = String.format(
                TIME_LEFT_PATTERN, TIME_UNIT_FORMAT.format(timeLeftMin),
                TIME_UNIT_FORMAT.format(timeLeftSecOfMin)
            )
            val runnable =  {
                val tvExpirationInfo: TextView = findViewById(R.id.tvExpirationInfo)
                tvExpirationInfo.showText(
                    mapOf("date" to DATE_FORMAT.format(Date(expTime)), "time" to timeLeftText)
                )
                tvExpirationInfo.visibility = View.VISIBLE
            }
            if (isExecutedFromMainThread) {
                runnable.invoke()
            } else {
                post { runnable.invoke() }
            }
        } else {
            // Uses GONE, so the text view gives up its space in the layout.
            val runnable =  {
                val tvExpirationInfo: TextView = findViewById(R.id.tvExpirationInfo)
                tvExpirationInfo.visibility = View.GONE
            }
            if (isExecutedFromMainThread) {
                runnable.invoke()
            } else {
                post { runnable.invoke() }
            }
        }
    }

    private fun init(): View {
        return inflate(context, R.layout.view_expiration_info, this)
    }
}
