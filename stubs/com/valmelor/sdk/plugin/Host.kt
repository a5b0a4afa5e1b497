// Stands in for the host SDK: the old plug-in API's session values, settings and game calls.
// Each one reads or writes the same store as its `com.valmelor.sdk.plugin.base` counterpart.
package com.valmelor.sdk.plugin

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import com.valmelor.sdk.internal.AsyncExecutor
import com.valmelor.sdk.plugin.base.PluginHostCompat
import com.valmelor.sdk.util.Preferences
import com.valmelor.sdk.plugin.base.PluginCache as Cache

typealias LoadIndicatorView = com.valmelor.sdk.plugin.base.ui.LoadIndicatorView

/** The host application's context. */
val ctx: Context get() = PluginHostCompat.context

val APP_ID: Int get() = PluginHostCompat.appId

val UID: String get() = Cache.userProfileOrNull?.userId ?: ""

val SESSION_ID: String get() = Cache.userProfileOrNull?.sessionId ?: ""

val UNREAD: Int get() = Cache.userProfileOrNull?.unread ?: 0

/** Where game APKs are downloaded. */
val DOWNLOAD_DIR: String get() = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath

var firstAlterPwd: Boolean
    get() = Cache.firstAlterPassword
    set(value) {
        Cache.firstAlterPassword = value
    }

/** Switch account: the session ends; the host would show its login next. */
fun logout() {
    Cache.clear()
    PluginHostCompat.calls.add("logout")
}

/** The player confirmed exit; the game would quit now. */
fun appExitComplete() {
    PluginHostCompat.calls.add("appExitComplete")
}

fun validateMobile(context: Context, mobile: String): Boolean =
    com.valmelor.sdk.plugin.base.validateMobileNum(context, mobile)

fun Context.validateSMSCode(code: String): Boolean = com.valmelor.sdk.plugin.base.validateSMSCode(this, code)

object SDK {
    val gameActivity: Activity? @JvmName("gameActivityValue") get() = PluginHostCompat.mainActivity

    fun getGameActivity(): Activity? = gameActivity

    fun floaterToggle() = PluginHostCompat.toggleFloater()
}

object Prefs {
    val prefs: SharedPreferences get() = Preferences.prefs

    fun put(key: String, value: Boolean) = Preferences.putBoolean(key, value)
}

object PluginExecutors {
    fun runOnDiskIo(block: () -> Unit) = AsyncExecutor.runOnIoThread(block)

    fun runOnUiThread(block: () -> Unit) = AsyncExecutor.runOnUiThread(block)
}

class PluginCache private constructor() {
    /** The logged-in user, or null. */
    val userProfile @JvmName("userProfileValue") get() = Cache.userProfileOrNull

    fun getUserProfile() = userProfile

    /** The extra profile comes back as the old bean even when the new code stored it. */
    operator fun get(key: String): Any? =
        if (key == "USER_EXTRA_PROFILE") Cache.get(key, com.valmelor.sdk.plugin.bean.UserExtraProfile::class.java)
        else Cache.get(key, Any::class.java)

    fun put(key: String, value: Any) = Cache.put(key, value)

    companion object {
        private val instance = PluginCache()

        @JvmStatic
        fun getInstance() = instance
    }
}
