/*
 * Posts a RestartRunnable to the main looper with a 1000 ms delay, and that runnable restarts the
 * app.
 */
package com.valmelor.sdk.plugin.center

import android.os.Handler
import android.os.Looper

internal class PostRestartTask(val outer: ClearPasswordTask) : () -> Unit {
    override fun invoke() {
        val handler = Handler(Looper.getMainLooper())
        val restartRunnable = RestartRunnable(this)
        handler.postDelayed(restartRunnable, 1000)
    }
}
