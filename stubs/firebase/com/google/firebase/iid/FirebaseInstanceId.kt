// Stand-in for Firebase Instance ID (firebase-iid is not served on Maven Central; the real one needs a Firebase
// project and Google Play services): one instance id and token per process, made on first use.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class InstanceIdResult internal constructor(val id: String, val token: String)

class FirebaseInstanceId private constructor() {
    private val result by lazy {
        val id = UUID.randomUUID().toString().replace("-", "").take(11)
        InstanceIdResult(id, "$id:" + UUID.randomUUID().toString().replace("-", ""))
    }

    val instanceId: Task<InstanceIdResult> get() = Tasks.forResult(result)

    companion object {
        private val shared = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = shared
    }
}
