// Stand-in for Google Play services' tasks: a finished task with its result or its failure.
package com.google.android.gms.tasks

class Task<T> internal constructor(val result: T?, val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null

    /**
     * Calls the listener at once, while Play services posts it to the main thread.
     */
    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
