package com.tallerel.easytradegame.domain

import androidx.lifecycle.LiveData

/**
 * Caches one live data per key, built by newLiveData on first use. reset reconnects the cached
 * live data in place, so callers holding it keep the same instance.
 */
abstract class LiveDataMapRepository<K, V> {

    private val liveDataMap = HashMap<Any?, LiveData<V>>()

    protected abstract fun newLiveData(key: K): LiveData<V>

    /**
     * The cache key; keys that stand for the same entity but differ in equality can map it here.
     */
    protected open fun mapKey(key: K): Any? = key

    operator fun get(key: K): LiveData<V> = synchronized(liveDataMap) {
        liveDataMap.getOrPut(mapKey(key)) { newLiveData(key) }
    }

    fun reset(key: K) {
        (synchronized(liveDataMap) { liveDataMap[mapKey(key)] } as? SignalRLiveData<*>)?.reconnect()
    }
}
