// Stands in for the host SDK: its version and its handle on the running game.
package com.valmelor.sdk

import android.app.Activity
import com.valmelor.sdk.plugin.base.PluginHostCompat

const val sdkVersionName = "3.2.0"

const val sdkReleaseDate = "2020.2.24"

class KYInnerApi private constructor() {
    val gameActivity: Activity? get() = PluginHostCompat.mainActivity

    companion object {
        private val instance = KYInnerApi()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** The SDK's version class, which the user center looks up by name. */
object KYSDKVersion {
    @JvmStatic
    fun getSDKVersion() = sdkVersionName
}
