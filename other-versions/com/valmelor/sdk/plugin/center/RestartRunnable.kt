/*
 * Follows the outer chain back to the fragment and calls its restartApp.
 */
package com.valmelor.sdk.plugin.center

internal class RestartRunnable(private val outer: PostRestartTask) : Runnable {
    override fun run() {
        outer.outer.outer.fragment.restartApp()
    }
}
