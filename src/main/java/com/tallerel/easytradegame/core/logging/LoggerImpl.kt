/*
 * Writes each entry's message at info level and ignores its level and date.
 */
package com.tallerel.easytradegame.core.logging

import android.util.Log

class LoggerImpl : Logger<EntryImpl> {

    override fun log(entry: EntryImpl) {
        Log.i(LoggerImpl::class.java.name, entry.message)
    }
}
