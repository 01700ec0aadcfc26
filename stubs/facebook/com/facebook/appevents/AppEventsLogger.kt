// Stand-in for the Facebook SDK's AppEventsLogger (the real Facebook SDK needs a Facebook app id and the Facebook app or servers, none of which a local run has): app events are written to logcat and kept in
// AppEventsLogger.loggedEvents.
package com.facebook.appevents

import android.content.Context
import android.util.Log
import java.util.Collections

class AppEventsLogger private constructor(private val packageName: String) {
    fun logEvent(eventName: String) {
        loggedEvents.add(eventName)
        Log.i("AppEventsLogger", "$packageName: $eventName")
    }

    companion object {
        @JvmField
        val loggedEvents: MutableList<String> = Collections.synchronizedList(ArrayList())

        @JvmStatic
        fun newLogger(context: Context) = AppEventsLogger(context.packageName)
    }
}
