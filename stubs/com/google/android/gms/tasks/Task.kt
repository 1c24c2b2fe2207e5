// Stand-in for com.google.android.gms.tasks.Task (Google Play services, not served): a task that has already
// succeeded with its result; a success listener is called on the main thread afterwards, as the served one does.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T>(private val result: T) {
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        Handler(Looper.getMainLooper()).post { listener(result) }
        return this
    }
}
