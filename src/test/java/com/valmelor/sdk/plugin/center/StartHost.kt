package com.valmelor.sdk.plugin.center

import android.app.Activity
import android.content.Intent
import com.valmelor.sdk.plugin.exit.ExitHandleAct
import com.valmelor.sdk.plugin.web.WebBrowseAct
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: the plug-in in its host (Robolectric). It starts the stand-in server, logs its user
 * in, opens the screen named by -Dscreen (UserCenterActivity, ExitHandleAct or WebBrowseAct with
 * -Durl), prints the texts on screen and saves a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartHost {

    @Test
    fun start() {
        TestHost.login()
        val screen = System.getProperty("screen", "UserCenterActivity")
        val intent = Intent().putExtra("data", System.getProperty("url", "https://example.com/"))
        val type: Class<out Activity> = when (screen) {
            "ExitHandleAct" -> ExitHandleAct::class.java
            "WebBrowseAct" -> WebBrowseAct::class.java
            else -> UserCenterActivity::class.java
        }
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        TestHost.settle()
        println("=== $screen ===")
        TestHost.texts(activity).forEach { println(it) }
        val png = File("target/$screen.png")
        TestHost.screenshot(activity, png)
        println("=== saved ${png.absolutePath} ===")
    }
}
