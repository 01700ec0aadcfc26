// Stand-in for Firebase Cloud Messaging's service base (the real one needs a Firebase project and Google Play
// services, neither present here): a plain Service whose subclasses override onNewToken.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
