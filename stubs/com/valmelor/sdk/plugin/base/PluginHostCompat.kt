// Stands in for the host SDK: the plug-in's handle on the host app and game. What only the game
// can do (floater, real-name notice) is recorded in `calls` for the tests to read.
package com.valmelor.sdk.plugin.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context

@SuppressLint("StaticFieldLeak")
object PluginHostCompat {
    private var appContext: Context? = null

    /** Calls made to the game, in order, e.g. "toggleFloater", "appExitComplete", "logout". */
    @JvmField
    val calls = mutableListOf<String>()

    /** The host application's context; falls back to the running application. */
    var context: Context
        @JvmName("contextValue") get() = appContext
            ?: Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
        set(value) {
            appContext = value.applicationContext ?: value
        }

    fun getContext(): Context = context

    /** The game's main activity, set by the game. */
    var mainActivity: Activity? = null

    var appId: Int = 0
        @JvmName("appIdValue") get

    fun getAppId(): Int = appId

    /** The app secret that signs requests. */
    var appKey: String = ""

    var useOfficialRealnameAuthApi = false

    /** Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE of the game activity. */
    val gameActivityOrientation: Int
        @JvmName("gameActivityOrientationValue") get() = (mainActivity ?: context).resources.configuration.orientation

    fun getGameActivityOrientation(): Int = gameActivityOrientation

    fun toggleFloater() {
        calls.add("toggleFloater")
    }

    fun updateFloater() {
        calls.add("updateFloater")
    }

    fun onRealnameAuthSuccess(age: Int, b: Boolean) {
        calls.add("onRealnameAuthSuccess($age, $b)")
    }
}
