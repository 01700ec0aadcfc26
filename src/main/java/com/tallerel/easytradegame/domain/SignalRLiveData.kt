package com.tallerel.easytradegame.domain

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.MediatorLiveData
import com.tallerel.easytradegame.data.push.SignalRService

/**
 * Binds SignalRService while it has active observers and hands the service to the subclass on
 * connect and disconnect, where it subscribes to / unsubscribes from the push feeds.
 */
abstract class SignalRLiveData<T>(private val context: Context) : MediatorLiveData<T>() {

    private var service: SignalRService? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val connected = (binder as? SignalRService.BinderImpl)?.service ?: return
            service = connected
            this@SignalRLiveData.onServiceConnected(connected)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            disconnect()
        }
    }

    protected abstract fun onServiceConnected(service: SignalRService)

    protected abstract fun onServiceDisconnected(service: SignalRService)

    /**
     * Off where a value can't outlive the subscription it came from: observers that come back
     * then wait for one from the new subscription.
     */
    protected open val keepsValueWhileInactive = true

    override fun onActive() {
        super.onActive()
        if (!keepsValueWhileInactive && value != null) value = null
        context.bindService(Intent(context, SignalRService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onInactive() {
        disconnect()
        context.unbindService(connection)
        super.onInactive()
    }

    /**
     * Detaches from and reattaches to the bound service; does nothing while not connected.
     */
    fun reconnect() {
        service?.let {
            onServiceDisconnected(it)
            onServiceConnected(it)
        }
    }

    private fun disconnect() {
        service?.let {
            service = null
            onServiceDisconnected(it)
        }
    }
}
