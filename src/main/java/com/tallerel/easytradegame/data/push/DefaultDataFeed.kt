package com.tallerel.easytradegame.data.push

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.github.signalr4j.client.hubs.HubProxy
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.tallerel.easytradegame.data.rest.RESTInterface
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger
import org.greenrobot.eventbus.EventBus

/**
 * Instance of data-source collects data into live-data by type of collecting model. But has only one live-data instance
 * all DefaultDataFeed could be subscribed only for it
 * <SourceModel>       - type of received model
 * <CollectableModel>  - type of processed model (for subscription and live-data helpful)
 * <Request>           - type of request object
 */
abstract class DefaultDataFeed<SourceModel, CollectableModel, Request>(
        executor: Executor,
        hubProvider: () -> HubProxy,
        lockProvider: () -> Semaphore,
        countProvider: () -> AtomicInteger,
        signInClient: GoogleSignInClient,
        restInterface: RESTInterface,
        eventBus: EventBus) :
        DataFeed<SourceModel, Request>(executor, hubProvider, lockProvider, countProvider, signInClient, restInterface,
                eventBus) {

    /**
     * A single live-data holds every received model. Each new model replaces the previous value,
     * so observers see only the latest one.
     */
    private val liveData = MutableLiveData<CollectableModel>()

    /**
     * Process and store received model
     */
    override fun processAndStore(model: SourceModel) {
        // postValue may be called off the main thread. If several posts land before the main
        // thread runs, only the last value is delivered.
        liveData.postValue(process(model))
    }

    /**
     * Version of 'get' function for unsorted model. Returns single live-data instance only
     */
    fun get(): LiveData<CollectableModel> {
        // Exposed as read-only LiveData so subscribers cannot push values. Every caller shares
        // this one instance.
        return liveData
    }
    /**
     * Process received model
     */
    protected abstract fun process(sourceModel: SourceModel): CollectableModel
}
