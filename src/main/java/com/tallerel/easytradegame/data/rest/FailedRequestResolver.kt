/*
 * Queues requests that failed for want of a login and replays them when a LogInCompletedEvent
 * arrives on the EventBus. The subscriber registered at construction drains the queue, and each
 * subclass decides in resolve how to retry a request.
 */
package com.tallerel.easytradegame.data.rest

import com.tallerel.easytradegame.core.eventbus.LogInCompletedEvent
import java.util.ArrayList
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * One of the possible failover policy. Force try to resolve (for example, refresh token or re-try) any failed
 * requests
 */
abstract class FailedRequestResolver<Request>(eventBus: EventBus) {
    private val requestsThatNeedForLogIn: ArrayList<Request> = arrayListOf()
    fun storeRequestThatNeedForLogIn(request: Request): Boolean = synchronized(requestsThatNeedForLogIn) {
        requestsThatNeedForLogIn.add(request)
    }

    init {
        eventBus.register(object {
            @Subscribe
            fun onLogInComplete(event: LogInCompletedEvent) {
                synchronized(requestsThatNeedForLogIn) {
                    // Copying and then clearing under the lock resolves each stored request once.
                    // Resolve runs while the lock is still held.
                    ArrayList(requestsThatNeedForLogIn).also {
                        requestsThatNeedForLogIn.clear()
                    }.forEach {
                        resolve(it)
                    }
                }
            }
        })

    }

    abstract fun resolve(request: Request)
}
