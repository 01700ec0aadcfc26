/*
 * Log entry whose date is stamped at construction and left out of equals and copy.
 */
package com.tallerel.easytradegame.core.logging

import android.util.Log
import java.util.Date

data class EntryImpl(
    val message: String?,
    val level: Int = Log.DEBUG
) : Entry() {

    val date = Date()
}
