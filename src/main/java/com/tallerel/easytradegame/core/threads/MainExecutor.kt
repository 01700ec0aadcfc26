/*
 * Executor that runs each submitted command later on the Android main thread by posting it to a
 * handler bound to the main looper; null commands are dropped.
 */
package com.tallerel.easytradegame.core.threads

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executor

class MainExecutor: Executor {
    private val uiHandler = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable?) {
        command?.let { uiHandler.post(it) }
    }
}
