// Stands in for the host SDK: keeps calls so they can be cancelled together.
package com.valmelor.sdk.plugin.api

import retrofit2.Call

class CallContainer {
    private val calls = mutableListOf<Call<*>>()

    fun add(call: Call<*>) {
        calls.add(call)
    }

    /** Cancels every call and forgets them; their callbacks see `isCanceled`. */
    fun clear() {
        calls.forEach { it.cancel() }
        calls.clear()
    }
}
