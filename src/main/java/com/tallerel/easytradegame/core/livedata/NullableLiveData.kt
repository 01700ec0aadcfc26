/*
 * MediatorLiveData that starts with a null value and can be subclassed.
 */
package com.tallerel.easytradegame.core.livedata

import androidx.lifecycle.MediatorLiveData

open class NullableLiveData<T> : MediatorLiveData<T>() {
    init {
        value = null
    }
}
