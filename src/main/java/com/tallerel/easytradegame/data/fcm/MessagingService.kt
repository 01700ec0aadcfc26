/*
 * Firebase messaging service that, whenever the device is issued a new messaging token, forwards
 * that token to the REST interface.
 */
package com.tallerel.easytradegame.data.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.tallerel.easytradegame.data.rest.RESTInterface

import org.koin.android.ext.android.inject

class MessagingService : FirebaseMessagingService() {
    /**
     * Resolved lazily through Koin on first use, so Koin must already be started when a token
     * arrives.
     */
    private val restInterface by inject<RESTInterface>()

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        restInterface.registerFCMToken(token)
    }
}
