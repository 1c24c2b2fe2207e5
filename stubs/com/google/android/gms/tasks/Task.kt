// Stand-in for com.google.android.gms.tasks.Task (Google Play services, not served): a task that has already
// succeeded with its result, so a success listener is called at once.
package com.google.android.gms.tasks

class Task<T>(private val result: T) {
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        listener(result)
        return this
    }
}
