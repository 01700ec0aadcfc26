/*
 * An Android bound service that keeps a single SignalR hub connection to the push API and carries
 * six data feeds over it. Whenever the REST layer supplies a session id, reconnect drops the old
 * connection on the injected executor and builds a new HubConnection with that id in its query
 * string. It then attaches every feed to the new hub proxy, waits for the start to finish,
 * re-sends each feed's stored subscriptions and posts a ConnectionRestoredEvent. The feeds read
 * the hub, the semaphore and the pending-request counter through lambdas, so each call sees the
 * current values. Clients reach the feeds through BinderImpl.
 */
package com.tallerel.easytradegame.data.push

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import com.github.signalr4j.client.InvalidStateException
import com.github.signalr4j.client.NullLogger
import com.github.signalr4j.client.hubs.HubConnection
import com.github.signalr4j.client.hubs.HubProxy
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.tallerel.easytradegame.R
import com.tallerel.easytradegame.core.convertion.json.GsonConverter
import com.tallerel.easytradegame.core.eventbus.ConnectionRestoredEvent
import com.tallerel.easytradegame.data.models.AggregatedSpot
import com.tallerel.easytradegame.data.models.CloseProposal
import com.tallerel.easytradegame.data.models.CurrentSpot
import com.tallerel.easytradegame.data.models.OpenProposal
import com.tallerel.easytradegame.data.models.OptionDeal
import com.tallerel.easytradegame.data.models.UserStatus
import com.tallerel.easytradegame.data.models.requests.push.AggregatedSpotSubRequest
import com.tallerel.easytradegame.data.models.requests.push.CurrentSpotSubRequest
import com.tallerel.easytradegame.data.models.requests.push.OpenProposalSubRequest
import com.tallerel.easytradegame.data.models.responses.push.UpdateDealsResponse
import com.tallerel.easytradegame.data.rest.RESTInterface
import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.inject
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger

class SignalRService : Service() {

    /**
     * Connection setup and teardown both run as tasks on this executor, never on the caller's
     * thread.
     */
    private val executor by inject<Executor>("network_signalr")
    private val signInClient by inject<GoogleSignInClient>("default")
    private val restInterface by inject<RESTInterface>()
    private val eventBus by inject<EventBus>()
    private val gsonConverter: GsonConverter by inject()

    /**
     * Stays null until the first reconnect; disconnect uses a safe call, so it does nothing before
     * then.
     */
    private var hubConnection: HubConnection? = null
    /**
     * These lateinit fields are set in onCreate, after the feed properties below are built. That
     * is why the feeds get lambdas for hub, lock and pendingRequestsCount instead of the values.
     */
    private lateinit var binder: BinderImpl
    private lateinit var hub: HubProxy
    private lateinit var lock: Semaphore
    private lateinit var pendingRequestsCount: AtomicInteger

    /**
     * Each feed names the hub method it calls to subscribe and to unsubscribe, and the event the
     * hub pushes updates under.
     */
    val openProposalsFeed = object : SortedDataFeed<String, OpenProposal, OpenProposalSubRequest>(
        executor,
        { hub },
        { lock },
        { pendingRequestsCount },
        signInClient,
        restInterface,
        eventBus
    ) {
        override fun modelClass() = OpenProposal::class.java
        override fun subscribeMethodName() = "SubscribeToEtgOpenTradeProposal"
        override fun unsubscribeMethodName() = "UnsubscribeToEtgOpenTradeProposal"
        override fun updateEventName() = "UpdateEtgOpenTradeProposal"
    }

    val aggregatedSpotsFeed =
        object : SortedDataFeed<String, AggregatedSpot, AggregatedSpotSubRequest>(
            executor,
            { hub },
            { lock },
            { pendingRequestsCount },
            signInClient,
            restInterface,
            eventBus
        ) {
            override fun modelClass() = AggregatedSpot::class.java
            override fun subscribeMethodName() = "SubscribeToProductChart"
            override fun unsubscribeMethodName() = "UnsubscribeToProductChart"
            override fun updateEventName() = "UpdateProductChart"
        }

    val currentSpotsFeed =
        object : SortedDataFeed<String, CurrentSpot, CurrentSpotSubRequest>(
            executor,
            { hub },
            { lock },
            { pendingRequestsCount },
            signInClient,
            restInterface,
            eventBus
        ) {
            override fun modelClass() = CurrentSpot::class.java
            override fun subscribeMethodName() = "SubscribeToCurrentSpot"
            override fun unsubscribeMethodName() = "UnsubscribeToCurrentSpot"
            override fun updateEventName() = "UpdateCurrentSpot"
        }

    /**
     * Uses DefaultDataFeed with a Void? request type, and converts each pushed response through
     * process.
     */
    val dealsFeed = object : DefaultDataFeed<UpdateDealsResponse, List<OptionDeal>, Void?>(
        executor,
        { hub },
        { lock },
        { pendingRequestsCount },
        signInClient,
        restInterface,
        eventBus
    ) {

        // Keeps the order of positionList. For example, a response with two positions becomes a
        // list of their two etgOptionDeal values.
        override fun process(sourceModel: UpdateDealsResponse): List<OptionDeal> =
            sourceModel.positionList.map { it.etgOptionDeal }

        override fun modelClass() = UpdateDealsResponse::class.java
        override fun subscribeMethodName() = "SubscribeToEtgOpenPositions"
        override fun unsubscribeMethodName() = "UnsubscribeToEtgOpenPositions"
        override fun updateEventName() = "UpdateEtgOpenPositions"
    }

    /**
     * Keyed by Long and subscribed with a plain Long request, unlike the String-keyed feeds above.
     */
    val closeProposalsFeed =
        object : SortedDataFeed<Long, CloseProposal, Long>(
            executor,
            { hub },
            { lock },
            { pendingRequestsCount },
            signInClient,
            restInterface,
            eventBus
        ) {
            override fun modelClass() = CloseProposal::class.java
            override fun subscribeMethodName() = "SubscribeToEtgCloseTradeProposal"
            override fun unsubscribeMethodName() = "UnsubscribeToEtgCloseTradeProposal"
            override fun updateEventName() = "UpdateEtgCloseTradeProposal"
        }

    val statusFeed = object : DefaultDataFeed<UserStatus, UserStatus, Void?>(
        executor,
        { hub },
        { lock },
        { pendingRequestsCount },
        signInClient,
        restInterface,
        eventBus
    ) {

        // The pushed status is passed on unchanged.
        override fun process(sourceModel: UserStatus): UserStatus = sourceModel

        override fun modelClass() = UserStatus::class.java
        override fun subscribeMethodName() = "SubscribeToEtgUserStatus"
        override fun unsubscribeMethodName() = "UnsubscribeEtgUserStatus"
        override fun updateEventName() = "UpdateEtgUserStatus"
    }

    /**
     * Used by reconnect to attach every feed to a new proxy, in this order.
     */
    private val feedList: List<DataFeed<*, *>> = listOf(
        openProposalsFeed,
        aggregatedSpotsFeed,
        currentSpotsFeed,
        dealsFeed,
        closeProposalsFeed,
        statusFeed
    )

    override fun onBind(intent: Intent?) = binder

    override fun onCreate() {
        super.onCreate()
        binder = BinderImpl(this)
        // One permit, shared with every feed through the lock lambda, so only one holder at a time
        // can use the connection.
        lock = Semaphore(1)
        pendingRequestsCount = AtomicInteger()
        // If a session id is already known, the service connects right away instead of waiting for
        // the next listener call.
        val sessionId = restInterface.sessionId
        if (sessionId != null)
            sessionIdListener(sessionId)

        restInterface.sessionIdListeners.add(sessionIdListener)
        Log.d(javaClass.simpleName, "Subscribed to SessionId updates in SignalRService.onCreate")
    }

    override fun onDestroy() {
        // The listener is removed first so that no new reconnect is queued once teardown has been
        // scheduled.
        restInterface.sessionIdListeners.remove(sessionIdListener)
        // disconnect blocks on the semaphore, so it is queued on the executor instead of running
        // on the main thread.
        executor.execute {
            disconnect()
        }
        Log.d(javaClass.simpleName, "Disconnecting SignalR in SignalRService.onDestroy")
        super.onDestroy()
    }

    private val sessionIdListener: (String?) -> Unit = {
        reconnect(it)
    }

    /**
     * Everything runs inside one executor task: disconnect, then build, attach, start, resubscribe
     * and announce.
     */
    private fun reconnect(sessionId: String?) {
        executor.execute {
            Log.d(javaClass.simpleName, "Reconnecting SignalR...")
            disconnect()
            try {
                val connection =
                    HubConnection(getString(R.string.push_api_url), "sessionId=$sessionId", true, NullLogger())
                hubConnection = connection
                // Makes hub payloads deserialize with the app's configured Gson.
                connection.setGson(gsonConverter.gson)
                // signalr4j reports a call on a connection that is not up (yet or any more) only here, leaving its
                // future pending forever; rethrown, it reaches the feed, which keeps the request for the connection
                connection.error { if (it is InvalidStateException) throw it }
                val proxy: HubProxy = connection.createHubProxy(HUB_NAME)
                Log.d(javaClass.simpleName, "Resubscribing to SignalR feeds...")
                // hub is assigned before the feeds connect, so their hub lambda already returns
                // the new proxy.
                hub = proxy
                // Feeds register their update handlers on the proxy before the connection is
                // started.
                feedList.forEach {
                    it.connect(proxy)
                }

                val start: Future<Void?> = connection.start()
                // Blocks the executor thread until the connection is up. If the start fails, get
                // throws and the catch below skips the resubscriptions and the restore event.
                start.get()

                // Restore the existing subscriptions on the new connection
                openProposalsFeed.subscriptions.forEach {
                    openProposalsFeed.subscribe(it)
                }
                aggregatedSpotsFeed.subscriptions.forEach {
                    aggregatedSpotsFeed.subscribe(it)
                }
                currentSpotsFeed.subscriptions.forEach {
                    currentSpotsFeed.subscribe(it)
                }
                dealsFeed.subscriptions.forEach {
                    dealsFeed.subscribe(it)
                }
                closeProposalsFeed.subscriptions.forEach {
                    closeProposalsFeed.subscribe(it)
                }
                statusFeed.subscriptions.forEach {
                    statusFeed.subscribe(it)
                }
                // Replays the requests parked while there was no connection
                eventBus.post(ConnectionRestoredEvent())
            } catch (e: Exception) {
                // Any failure is only logged. Nothing here retries, so the next attempt comes with
                // the next session id callback.
                Log.e(
                    javaClass.simpleName,
                    "General exception caught while reconnecting SignalR: $e"
                )
            }
        }
    }


    private fun disconnect() {
        try {
            lock.acquire()
            // Holding the permit keeps feeds from using the connection while it is being torn
            // down.
            hubConnection?.disconnect()
        } catch (e: Exception) {
            Log.e(
                javaClass.simpleName,
                "General exception caught while disconnecting SignalR: $e"
            )
        } finally {
            // Releasing in finally keeps the permit from staying taken if disconnect throws.
            lock.release()
        }
    }

    /**
     * Holds the service itself, so a bound client reaches the feeds through it.
     */
    class BinderImpl(val service: SignalRService) : Binder()

    /**
     * Returning true makes the system call onRebind when clients bind again after all of them have
     * unbound.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        return true
    }

    companion object {

        /**
         * The hub name passed to createHubProxy on every reconnect.
         */
        private const val HUB_NAME = "etgHub"

    }

}
