// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID, not served; its token service
// is Google's server): hands out one push token per install, a random UUID made on first use and kept in memory.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseInstanceId private constructor() {
    /**
     * New at each process start, unlike Firebase, which keeps the token across restarts.
     */
    private val token = UUID.randomUUID().toString()

    val instanceId: Task<InstanceIdResult>
        get() = Task(InstanceIdResult(token))

    companion object {
        private val INSTANCE = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}

class InstanceIdResult(val token: String)
