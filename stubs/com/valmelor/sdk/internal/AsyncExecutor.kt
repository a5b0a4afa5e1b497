// Stands in for the host SDK: a background IO executor and a main-thread poster.
package com.valmelor.sdk.internal

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object AsyncExecutor {
    /** Tests may swap in another executor. */
    @JvmField
    var io: Executor = Executors.newFixedThreadPool(3)

    private val main by lazy { Handler(Looper.getMainLooper()) }

    fun runOnIoThread(block: () -> Unit) {
        io.execute(block)
    }

    fun runOnUiThread(block: () -> Unit) {
        main.post(block)
    }
}
