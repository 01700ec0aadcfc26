/*
 * Writes a debug log line for each of the seven activity lifecycle events it receives. Each line
 * is tagged with the activity's local class name and carries its hash code.
 * activityLifecycleTracker returns a new instance to register with the Application.
 */
package com.tallerel.easytradegame

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

class ActivityLifecycleLogger : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
        // The activity parameter is nullable here, so safe calls are used and the message shows
        // "null" in place of the hash when no activity is passed.
        Log.d(activity?.localClassName, "Activity Created event triggered, activity hash ${activity?.hashCode()}")
    }

    override fun onActivityStarted(activity: Activity) {
        // The hash code helps tell apart separate instances of the same activity class, such as
        // one recreated after a configuration change.
        Log.d(activity.localClassName, "Activity Started event triggered, activity hash ${activity.hashCode()}")
    }

    override fun onActivityStopped(activity: Activity) {
        Log.d(activity.localClassName, "Activity Stopped event triggered, activity hash ${activity.hashCode()}")
    }

    override fun onActivityDestroyed(activity: Activity) {
        Log.d(activity.localClassName, "Activity Destroyed event triggered, activity hash ${activity.hashCode()}")
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
        Log.d(activity.localClassName, "SaveInstanceState event triggered, activity hash ${activity.hashCode()}")
    }

    override fun onActivityPaused(activity: Activity) {
        Log.d(activity.localClassName, "Activity Paused event triggered, activity hash ${activity.hashCode()}")
    }

    override fun onActivityResumed(activity: Activity) {
        Log.d(activity.localClassName, "Activity Resumed event triggered, activity hash ${activity.hashCode()}")
    }
}

/**
 * Each call builds a new logger, so registering the result twice logs every event twice.
 */
fun activityLifecycleTracker(): Application.ActivityLifecycleCallbacks = ActivityLifecycleLogger()
