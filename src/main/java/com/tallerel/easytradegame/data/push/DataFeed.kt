/*
 * Keeps a set of server-side subscriptions in step with subscribe and unsubscribe requests sent to
 * a SignalR hub, and hands each pushed update to a subclass. Each request runs on the executor and
 * invokes a hub method that answers with an ErrorResponse; a response with no error adds the
 * request to subscriptions or removes it. A shared counter and semaphore, read through providers,
 * let the first pending call acquire the lock and the last finished call release it. Requests that
 * fail on the connection or on an expired session are parked in sets and replayed when
 * ConnectionRestoredEvent or LogInCompletedEvent is posted on the bus.
 */
package com.tallerel.easytradegame.data.push

import android.util.Log
import com.github.signalr4j.client.hubs.HubProxy
import com.github.signalr4j.client.hubs.SubscriptionHandler1
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.tasks.Tasks
import com.tallerel.easytradegame.core.eventbus.ConnectionRestoredEvent
import com.tallerel.easytradegame.core.eventbus.DefaultLogInRequestedEvent
import com.tallerel.easytradegame.core.eventbus.ExtraLogInRequestedEvent
import com.tallerel.easytradegame.core.eventbus.LogInCompletedEvent
import com.tallerel.easytradegame.data.models.responses.rest.ErrorResponse
import com.tallerel.easytradegame.data.rest.RESTInterface
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger

/**
 * Subclasses supply the method and event names, the model class and processAndStore; the hub, lock
 * and counter are read from their providers on every use rather than once.
 */
abstract class DataFeed<Model, Request>(private val executor: Executor,
                                        private val hubProvider: () -> HubProxy,
                                        private val lockProvider: () -> Semaphore,
                                        private val countProvider: () -> AtomicInteger,
                                        private val signInClient: GoogleSignInClient,
                                        private val restInterface: RESTInterface,
                                        private val eventBus: EventBus) {

    /**
     * Holds requests whose last subscribe call answered with no error; a successful unsubscribe
     * removes them.
     */
    val subscriptions = HashSet<Request>()

    /**
     * Parked requests, split by what they wait for and by direction; each set is guarded by
     * synchronizing on the set itself.
     */
    private val subscribeRequestsThatNeedLogIn = HashSet<Request>()
    private val subscribeRequestsThatNeedConnection = HashSet<Request>()
    private val unsubscribeRequestsThatNeedLogIn = HashSet<Request>()
    private val unsubscribeRequestsThatNeedConnection = HashSet<Request>()

    init {
        // The anonymous object is the bus subscriber for this feed; EventBus calls its @Subscribe
        // methods on the posting thread unless another thread mode is given.
        eventBus.register(object {
            @Subscribe
            fun onLogInComplete(@Suppress("UNUSED_PARAMETER") event: LogInCompletedEvent) {
                // Copy and clear before replaying, so a request that fails again is re-added to an
                // empty set instead of to the set being iterated. The replay runs outside the lock,
                // as subscribe and unsubscribe take the other sets' locks.
                val subscribeRequests = synchronized(subscribeRequestsThatNeedLogIn) {
                    HashSet(subscribeRequestsThatNeedLogIn).also { subscribeRequestsThatNeedLogIn.clear() }
                }
                subscribeRequests.forEach { subscribe(it) }
                val unsubscribeRequests = synchronized(unsubscribeRequestsThatNeedLogIn) {
                    HashSet(unsubscribeRequestsThatNeedLogIn).also { unsubscribeRequestsThatNeedLogIn.clear() }
                }
                unsubscribeRequests.forEach { unsubscribe(it) }
            }

            // Same copy, clear and replay as after login, for requests whose hub call failed on
            // the connection.
            @Subscribe
            fun onConnectionRestore(@Suppress("UNUSED_PARAMETER") event: ConnectionRestoredEvent) {
                val subscribeRequests = synchronized(subscribeRequestsThatNeedConnection) {
                    HashSet(subscribeRequestsThatNeedConnection).also { subscribeRequestsThatNeedConnection.clear() }
                }
                subscribeRequests.forEach { subscribe(it) }
                val unsubscribeRequests = synchronized(unsubscribeRequestsThatNeedConnection) {
                    HashSet(unsubscribeRequestsThatNeedConnection).also { unsubscribeRequestsThatNeedConnection.clear() }
                }
                unsubscribeRequests.forEach { unsubscribe(it) }
            }
        })
    }

    /**
     * Name of the hub event that carries pushed updates; connect also uses it as the log tag.
     */
    protected abstract fun updateEventName(): String
    protected abstract fun modelClass(): Class<Model>
    protected abstract fun subscribeMethodName(): String
    protected abstract fun unsubscribeMethodName(): String

    /**
     * Called once for each update received by the handler that connect registers.
     */
    protected abstract fun processAndStore(model: Model)

    /**
     * Registers on the hub passed in, not on hubProvider, so updates arrive only from hubs this
     * was called with.
     */
    fun connect(hub: HubProxy) = hub.on<Model>(updateEventName(), object : SubscriptionHandler1<Model> {
        override fun run(model: Model) {
            Log.v(updateEventName(), model.toString())
            processAndStore(model)
        }
    }, modelClass())

    fun subscribe(request: Request) {
        // A request still parked as a failed unsubscribe is cancelled instead of sent. Example:
        // unsubscribe(r) fails offline, so r is parked; a later subscribe(r) only removes it and
        // makes no hub call.
        if (removeFailedUnsubscribeRequest(request)) return
        executor.execute {
            try {
                // The first pending call takes the lock, the last finished one releases it
                if (countProvider().getAndIncrement() == 0) {
                    // Example: count 0 goes to 1 and this call acquires; a second call while the
                    // first is pending goes from 1 to 2 without acquiring.
                    lockProvider().acquire()
                }
                // The failure callback parks the request and ends this pending call, so the count
                // drops just as it would on a response.
                invokeMethod(hubProvider(), subscribeMethodName(), request, { parkUntilConnection(subscribeRequestsThatNeedConnection, request) }) {
                    when {
                        it.error == null -> subscriptions.add(request)
                        it.error.errorCode == ErrorResponse.Error.CODE_SESSION_EXPIRED -> try {
                            // Blocks this executor thread on a silent sign-in, then trades its
                            // server auth code through the REST interface; on success the retry is
                            // a new call with its own increment and decrement.
                            val restCall = restInterface.signUser(Tasks.await(signInClient.silentSignIn()).serverAuthCode!!)
                            if (restCall.isSuccessful) {
                                subscribe(request)
                            } else {
                                // Sign-in was refused: park the request for LogInCompletedEvent
                                // and post a login request, the extra one when offline access is
                                // not authorized.
                                synchronized(subscribeRequestsThatNeedLogIn) {
                                    subscribeRequestsThatNeedLogIn.add(request)
                                }
                                when {
                                    restCall.errorCode() == ErrorResponse.Error.CODE_OFFLINE_ACCESS_NOT_AUTHORIZED -> eventBus.post(ExtraLogInRequestedEvent())
                                    else -> eventBus.post(DefaultLogInRequestedEvent())
                                }
                            }
                        } catch (e: Exception) {
                            // Any exception while signing in, including a null auth code failing
                            // the !! check, parks the request and posts the default login request.
                            synchronized(subscribeRequestsThatNeedLogIn) {
                                subscribeRequestsThatNeedLogIn.add(request)
                            }
                            eventBus.post(DefaultLogInRequestedEvent())
                        }
                        else -> Log.e(javaClass.simpleName, "SignalR subscribe error: error code ${it.error.errorCode}, error message ${it.error.errorMessage}")
                    }
                    // Runs after every response, whatever its outcome, balancing the increment
                    // made before the call.
                    if (countProvider().decrementAndGet() == 0) {
                        lockProvider().release()
                    }
                }
            } catch (e: Exception) {
                // An exception thrown while starting the call parks the request just like a failed
                // connection.
                parkUntilConnection(subscribeRequestsThatNeedConnection, request)
            }
        }
    }

    fun unsubscribe(request: Request) {
        // A request still parked as a failed subscribe is cancelled here, as the subscription it
        // asked for was never confirmed.
        if (removeFailedSubscribeRequest(request)) return
        executor.execute {
            try {
                if (countProvider().getAndIncrement() == 0) {
                    lockProvider().acquire()
                }
                // Mirrors subscribe, with unsubscribe's method name and parking sets.
                invokeMethod(hubProvider(), unsubscribeMethodName(), request, { parkUntilConnection(unsubscribeRequestsThatNeedConnection, request) }) {
                    when {
                        // Removal from subscriptions happens only on a response with no error.
                        it.error == null -> subscriptions.remove(request)
                        it.error.errorCode == ErrorResponse.Error.CODE_SESSION_EXPIRED -> try {
                            val restCall = restInterface.signUser(Tasks.await(signInClient.silentSignIn()).serverAuthCode!!)
                            if (restCall.isSuccessful) {
                                // The retry passes through removeFailedSubscribeRequest again
                                // before it is sent.
                                unsubscribe(request)
                            } else {
                                synchronized(unsubscribeRequestsThatNeedLogIn) {
                                    unsubscribeRequestsThatNeedLogIn.add(request)
                                }
                                when {
                                    restCall.errorCode() == ErrorResponse.Error.CODE_OFFLINE_ACCESS_NOT_AUTHORIZED -> eventBus.post(ExtraLogInRequestedEvent())
                                    else -> eventBus.post(DefaultLogInRequestedEvent())
                                }
                            }
                        } catch (e: Exception) {
                            synchronized(unsubscribeRequestsThatNeedLogIn) {
                                unsubscribeRequestsThatNeedLogIn.add(request)
                            }
                            eventBus.post(DefaultLogInRequestedEvent())
                        }
                        else -> Log.e(javaClass.simpleName, "SignalR unsubscribe error: error code ${it.error.errorCode}, error message ${it.error.errorMessage}")
                    }
                    // Same release as in subscribe; every call path ends with exactly one
                    // decrement.
                    if (countProvider().decrementAndGet() == 0) {
                        lockProvider().release()
                    }
                }
            } catch (e: Exception) {
                parkUntilConnection(unsubscribeRequestsThatNeedConnection, request)
            }
        }
    }

    /**
     * A null request invokes the hub method with no argument; the callback runs when the hub
     * returns a response, onError when the call fails (for example, the connection drops).
     */
    internal fun invokeMethod(hub: HubProxy, methodName: String, request: Request?, onError: (Throwable) -> Unit, callback: (ErrorResponse) -> Unit) {
        // The expected result type is ErrorResponse for every method, so a response with a null
        // error means success.
        val future = if (request != null) {
            Log.i("$methodName -->", request.toString())
            hub.invoke(ErrorResponse::class.java, methodName, request)
        } else {
            Log.i("$methodName -->", "No request")
            hub.invoke(ErrorResponse::class.java, methodName)
        }

        // Handlers are attached to the returned future and the method returns at once; callers
        // keep the count raised until one of the handlers runs.
        future
                .done {
                    Log.i("$methodName <--", it.toString())
                    callback(it)
                }
                .onError {
                    Log.i("$methodName <--", it.message ?: it.toString())
                    onError(it)
                }
    }

    /**
     * Keeps a request whose call failed on the connection until ConnectionRestoredEvent, and ends
     * its pending call.
     */
    private fun parkUntilConnection(requests: HashSet<Request>, request: Request) {
        // Only the target set is locked; the counter update runs outside it.
        synchronized(requests) {
            requests.add(request)
        }
        // Example: two calls pending give count 2; parking one leaves 1 and the lock stays held;
        // when the other answers, count reaches 0 and the lock is released.
        if (countProvider().decrementAndGet() == 0) {
            lockProvider().release()
        }
    }

    private fun removeFailedSubscribeRequest(request: Request): Boolean {
        val removedFromWaitingForLogIn: Boolean
        // Both sets are checked even after a hit in the first, so a request parked in both is
        // cleared from both.
        synchronized(subscribeRequestsThatNeedLogIn) {
            removedFromWaitingForLogIn = subscribeRequestsThatNeedLogIn.remove(request)
        }
        val removedFromWaitingForConnection: Boolean
        synchronized(subscribeRequestsThatNeedConnection) {
            removedFromWaitingForConnection = subscribeRequestsThatNeedConnection.remove(request)
        }
        // True means the request was parked and is now gone, so the opposite call should not be
        // sent.
        return removedFromWaitingForLogIn || removedFromWaitingForConnection
    }

    private fun removeFailedUnsubscribeRequest(request: Request): Boolean {
        val removedFromWaitingForLogIn: Boolean
        // Same double check as removeFailedSubscribeRequest, on the unsubscribe sets.
        synchronized(unsubscribeRequestsThatNeedLogIn) {
            removedFromWaitingForLogIn = unsubscribeRequestsThatNeedLogIn.remove(request)
        }
        val removedFromWaitingForConnection: Boolean
        synchronized(unsubscribeRequestsThatNeedConnection) {
            removedFromWaitingForConnection = unsubscribeRequestsThatNeedConnection.remove(request)
        }
        // Used by subscribe to cancel out a pending unsubscribe of the same request.
        return removedFromWaitingForLogIn || removedFromWaitingForConnection
    }
}
