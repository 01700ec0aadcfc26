/*
 * Exposes the user status pushed by the SignalR service, plus balance and unlockable-feature views
 * derived from it. StatusLiveData subscribes to the service's status feed on connect and forwards
 * each value it emits. The two mapped LiveData recompute whenever the status changes.
 */
package com.tallerel.easytradegame.domain.status

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import com.tallerel.easytradegame.data.models.UserStatus
import com.tallerel.easytradegame.data.push.SignalRService
import com.tallerel.easytradegame.domain.SignalRLiveData

class StatusRepository(context: Context) {

    val statusLiveData: LiveData<UserStatus> = StatusLiveData(context)

    /**
     * The safe call turns a null status into a null balance instead of throwing.
     */
    val balanceLiveData: LiveData<UserStatus.UserBalance?> = Transformations.map(statusLiveData) {
        it?.userBalance
    }

    val locksLiveData: LiveData<UserStatus.UnlockableFeatures> = Transformations.map(statusLiveData) {
        it?.unlockableFeatures
    }

    class StatusLiveData(context: Context) : SignalRLiveData<UserStatus>(context) {

        override fun onServiceConnected(service: SignalRService) {
            service.statusFeed.apply {
                // Disconnect undoes these steps in reverse: the source is removed first, then the
                // feed is unsubscribed.
                subscribe(null)
                addSource(get()) { value = it }
                Log.d(this@StatusLiveData.javaClass.simpleName, "SignalR onServiceConnected: statusFeed subscribed")
            }
        }

        override fun onServiceDisconnected(service: SignalRService) {
            service.statusFeed.apply {
                removeSource(get())
                unsubscribe(null)
                Log.d(this@StatusLiveData.javaClass.simpleName, "SignalR onServiceDisconnected: statusFeed unsubscribed")
            }
        }
    }
}
