package com.tallerel.easytradegame.domain

import androidx.lifecycle.LiveData

/**
 * Anything that hands out one live data per key; callers read it as `source[key]`.
 */
interface DataSource<K, V> {
    operator fun get(key: K): LiveData<V>
}
