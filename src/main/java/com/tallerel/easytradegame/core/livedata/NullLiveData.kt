/*
 * LiveData whose value is set to null when it is constructed.
 */
package com.tallerel.easytradegame.core.livedata

import androidx.lifecycle.LiveData

class NullLiveData<T>: LiveData<T>() {
    init { value = null }
}
