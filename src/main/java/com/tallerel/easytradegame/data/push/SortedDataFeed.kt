package com.tallerel.easytradegame.data.push

import androidx.lifecycle.MutableLiveData
import com.github.signalr4j.client.hubs.HubProxy
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.tallerel.easytradegame.data.models.KeyOwner
import com.tallerel.easytradegame.data.rest.RESTInterface
import com.tallerel.easytradegame.domain.DataSource
import java.util.LinkedHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger
import org.greenrobot.eventbus.EventBus

/**
 * Instance of data-source collects data into live-data sorted by key. Could be subscribed for any key
 * <Key> - type of live-data's sorting key
 * <Model> - type of collecting model
 * <Request> - type of request object
 */
abstract class SortedDataFeed<Key, Model : KeyOwner<Key>, Request>(
        executor: Executor,
        hubProvider: () -> HubProxy,
        lockProvider: () -> Semaphore,
        countProvider: () -> AtomicInteger,
        signInClient: GoogleSignInClient,
        restInterface: RESTInterface,
        eventBus: EventBus) :
        DataFeed<Model, Request>(executor, hubProvider, lockProvider, countProvider, signInClient, restInterface,
                eventBus),
        DataSource<Key, Model> {

    /**
     * Holds one live-data per key. A key's entry is created on first use by either a received
     * model or a get() call, and this class never removes entries.
     */
    private val liveDataMap = LinkedHashMap<Key, MutableLiveData<Model>>()

    override fun processAndStore(model: Model) {
        // A model that arrives before anyone subscribes stays in its key's live-data, so a later
        // get() for that key still sees it.
        liveData(model.key()).postValue(model)
    }

    override fun get(key: Key): MutableLiveData<Model> {
        return liveData(key)
    }

    private fun liveData(key: Key): MutableLiveData<Model> {
        // A missing entry is created and stored here, so repeated calls for one key return the
        // same instance. Pushed models (on the hub's thread) and get() calls reach the map under
        // its lock.
        return synchronized(liveDataMap) {
            liveDataMap[key] ?: MutableLiveData<Model>().also {
                liveDataMap[key] = it
            }
        }
    }
}
