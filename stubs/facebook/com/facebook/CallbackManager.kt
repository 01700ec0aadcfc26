// Stand-in for the Facebook SDK's CallbackManager (the real Facebook SDK needs a Facebook app id and the Facebook app or servers, none of which a local run has): routes activity results to the handler
// registered for their request code (ShareDialog registers one).
package com.facebook

import android.content.Intent

interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        @JvmStatic
        fun create(): CallbackManager = CallbackManagerImpl()
    }
}

internal class CallbackManagerImpl : CallbackManager {
    private val handlers = HashMap<Int, (Int, Intent?) -> Boolean>()

    fun register(requestCode: Int, handler: (resultCode: Int, data: Intent?) -> Boolean) {
        handlers[requestCode] = handler
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        handlers[requestCode]?.invoke(resultCode, data) ?: false
}
