package com.valmelor.sdk.plugin.center

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v4.content.FileProvider
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.valmelor.sdk.plugin.base.PluginCache
import com.valmelor.sdk.plugin.base.PluginHostCompat
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AccountServer
import java.io.File

/** The host's part in tests and the start: the stand-in server, a logged-in user, waiting for replies. */
object TestHost {

    /** Starts the stand-in server afresh and logs its user in, as the SDK fills its cache at login. */
    fun login() {
        AccountServer.start()
        AccountServer.reset()
        PluginCache.clear()
        PluginHostCompat.calls.clear()
        PluginHostCompat.context = RuntimeEnvironment.getApplication()
        PluginHostCompat.appId = AccountServer.state.appId.toInt()
        PluginCache.userProfile = AccountServer.state.userProfile()
        // FileProvider keeps the folders of the first test that used it; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Runs the main looper until the server and the main thread have been quiet for a while. */
    fun settle(quietMillis: Long = 250, maxMillis: Long = 10_000) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + maxMillis
        var seen = -1
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            looper.idle()
            val now = AccountServer.requests.size
            if (now != seen || !looper.isIdle) {
                seen = now
                quietSince = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - quietSince >= quietMillis) {
                return
            }
            Thread.sleep(20)
        }
    }

    /** The texts a user sees in the window of [activity], in layout order. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val own = when {
            view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
            view is WebView -> listOf("[web page] ${view.url}")
            else -> emptyList()
        }
        return own + if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()
    }

    /** Taps the first view showing [text] that, or whose nearest ancestor, takes clicks; then settles. */
    fun tap(activity: Activity, text: String) {
        views(activity.window.decorView, text).firstNotNullOfOrNull { clickable(it) }?.performClick() ?: error("no \"$text\" to tap")
        settle()
    }

    private fun clickable(view: View): View? = if (view.hasOnClickListeners()) view else (view.parent as? View)?.let { clickable(it) }

    private fun views(view: View, text: String): List<View> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView && view.text.toString() == text -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { views(view.getChildAt(it), text) }
        else -> emptyList()
    }

    /** Draws the window of [activity] into a PNG file. */
    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
