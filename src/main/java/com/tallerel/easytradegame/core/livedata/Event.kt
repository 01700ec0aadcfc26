/*
 * Wraps content for one-time handling: both methods share one flag, so whichever runs first claims
 * the content, and later calls get false or null.
 */
package com.tallerel.easytradegame.core.livedata

class Event<out T>(val content: T? = null) {

    private var hasBeenHandled = false

    fun handleIfNotHandled() = if (hasBeenHandled) {
        false
    } else {
        hasBeenHandled = true
        true
    }

    fun getContentIfNotHandled(): T? = if (hasBeenHandled) {
        null
    } else {
        hasBeenHandled = true
        content
    }
}
