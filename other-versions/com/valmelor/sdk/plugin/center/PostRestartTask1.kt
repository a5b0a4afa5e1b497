package com.valmelor.sdk.plugin.center

import android.os.Handler
import android.os.Looper

internal class PostRestartTask1(val outer: ClearPasswordTask1) : () -> Unit {
    override fun invoke() {
        val handler = Handler(Looper.getMainLooper())
        val runnable1 = RestartRunnable1(this)
        // Waits 1000 ms so the success toast can show before restartApp ends the process.
        handler.postDelayed(runnable1, 1000)
    }
}
