/*
 * Robolectric tests that start the exit dialog (ExitHandleAct) and the web page (WebBrowseAct) the
 * way the host does, with TestHost.login() run before each test. The exit tests read three things:
 * the dialog's views, the requests AccountServer recorded, and PluginHostCompat.calls, where the
 * Host stub's appExitComplete() records the confirmed exit. The EveryAppInstalled shadow changes
 * which branch an ad tap takes. The web tests call the WebView's client, chrome client, download
 * listener and JS bridge directly through Robolectric shadows.
 */
package com.valmelor.sdk.plugin.exit

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.valmelor.sdk.plugin.base.PluginHostCompat
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.center.TestHost
import com.valmelor.sdk.plugin.web.WebBrowseAct
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowToast
import standin.AccountServer

/** The exit dialog with its ad and the web page with its JS bridge, as the host starts them. */
@RunWith(RobolectricTestRunner::class)
class ExitAndWebTest {

    /** A device where every app the plug-in asks about is installed (the ad's assistant app among them). */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    class EveryAppInstalled : ShadowApplicationPackageManager() {
        /**
         * Robolectric's stock package manager throws NameNotFoundException for a package it does
         * not know. Returning a PackageInfo for any name makes every installed-app check pass.
         */
        @Implementation
        override fun getPackageInfo(packageName: String, flags: Int) = PackageInfo().also { it.packageName = packageName }
    }

    /**
     * The bridge test expects the sid it gets back to equal AccountServer.state.sessionId, so it
     * depends on this login.
     */
    @Before
    fun setUp() = TestHost.login()

    /**
     * setup() runs create, start and resume, and the exit ad is requested during that time.
     * TestHost.settle() runs before any test reads the ad's visibility.
     */
    private fun exit(): ExitHandleAct =
        Robolectric.buildActivity(ExitHandleAct::class.java).setup().get().also { TestHost.settle() }

    /**
     * The URL travels in the "data" extra, and the web test checks that it is the URL the WebView
     * loaded.
     */
    private fun web(url: String): WebBrowseAct =
        Robolectric.buildActivity(WebBrowseAct::class.java, Intent().putExtra("data", url)).setup().get()

    /**
     * A tap on the ad must also close the dialog. nextStartedActivity removes the intent from the
     * shadow's queue, so each tap's intent can be read only once.
     */
    private fun adTap(a: ExitHandleAct): Intent {
        a.findViewById<View>(R.id.pc_exit_ad).performClick()
        assertTrue(a.isFinishing)
        return shadowOf(a).nextStartedActivity
    }

    /**
     * This is a getter, so it is built from AccountServer.baseUrl each time it is read and follows
     * the server's current port.
     */
    private val adGameApk get() = AccountServer.baseUrl + "files/games/com.example.starsea.apk"

    @Test
    fun exitDialogShowsServerAdAndOkCompletesExit() {
        val a = exit()
        assertTrue(TestHost.texts(a).containsAll(listOf("退出游戏", "确定要退出游戏吗？", "取消", "退出")))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.pc_exit_ad).visibility)
        // Opening the dialog sends exactly one request, and that request is for the exit ad.
        assertEquals(listOf("Personal/exitAd"), AccountServer.requests.map { it.first })

        a.findViewById<View>(R.id.pc_ok).performClick()
        assertTrue(a.isFinishing)
        assertEquals(listOf("appExitComplete"), PluginHostCompat.calls)
    }

    @Test
    fun cancelAndCloseOnlyFinishAndTheAdIsCached() {
        // The test opens one dialog per button. The check below counts a single exitAd request
        // across both dialogs, so the second dialog shows the ad without asking the server again.
        for (button in listOf(R.id.pc_cancel, R.id.pc_close)) {
            val a = exit()
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.pc_exit_ad).visibility)
            a.findViewById<View>(button).performClick()
            assertTrue(a.isFinishing)
        }
        assertEquals(1, AccountServer.requests.count { it.first == "Personal/exitAd" })
        // An empty list means neither button reached appExitComplete().
        assertTrue(PluginHostCompat.calls.isEmpty())
    }

    @Test
    fun noAdFromServerKeepsTheAdHiddenAndSilent() {
        // This must be set before exit(), because the ad request goes out while the dialog is
        // being set up.
        AccountServer.state.exitAdGameId = "none"
        val a = exit()
        assertEquals(View.GONE, a.findViewById<View>(R.id.pc_exit_ad).visibility)
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun adTapWithoutAssistantOpensTheAdInTheBrowser() {
        // Without the EveryAppInstalled shadow no assistant app is found, so the tap falls back to
        // ACTION_VIEW on the ad game's APK URL.
        val intent = adTap(exit())
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(adGameApk), intent.data)
    }

    @Test
    @Config(shadows = [EveryAppInstalled::class])
    fun adTapWithAssistantOpensTheAdGameInIt() {
        val intent = adTap(exit())
        // Only the action's suffix is checked, and the action itself is passed as the assertion
        // message.
        assertTrue(intent.action, intent.action!!.endsWith(".adv.game"))
        assertEquals("2001", intent.getStringExtra("IntentAppId"))
    }

    @Test
    fun webPageLoadsUrlAndJsBridgeGivesUserAndToasts() {
        val url = "https://example.com/event?id=7"
        val a = web(url)
        val view = a.findViewById<WebView>(R.id.browse)
        assertEquals(url, shadowOf(view).lastLoadedUrl)
        assertTrue(view.settings.javaScriptEnabled)

        // The test reaches the bridge under the name "YYKit" and calls it by reflection. Each call
        // takes the first public method with the given name and makes it accessible before
        // invoking it.
        val bridge = shadowOf(view).getJavascriptInterface("YYKit")
        fun call(name: String, vararg args: Any): Any? =
            bridge.javaClass.methods.first { it.name == name }.apply { isAccessible = true }.invoke(bridge, *args)
        val user = JSONObject(call("user") as String)
        assertEquals(0, user.getInt("result"))
        assertEquals("10001", user.getJSONObject("data").getString("uid"))
        assertEquals(AccountServer.state.sessionId, user.getJSONObject("data").getString("sid"))
        // A link followed to another site's page: the bridge gives it no user.
        shadowOf(view).webViewClient.onPageStarted(view, "https://other.example/event?id=7", null)
        assertFalse((call("user") as String).contains("10001"))

        call("toast", "领取成功")
        // The toast is read only after TestHost.settle().
        TestHost.settle()
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun webPageSendsOtherSchemesAndDownloadsToTheSystemAndBackWalksHistory() {
        val a = web("https://example.com/")
        val view = a.findViewById<WebView>(R.id.browse)
        val client = shadowOf(view).webViewClient
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/next"))
        assertEquals(null, shadowOf(a).nextStartedActivity)
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://dl/chat"))
        var started = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("weixin://dl/chat"), started.data)

        // A download of an APK is also handed to the system as an intent carrying the file's URL.
        shadowOf(view).downloadListener.onDownloadStart("https://example.com/g.apk", "", "", "application/vnd.android.package-archive", 1L)
        started = shadowOf(a).nextStartedActivity
        assertEquals(Uri.parse("https://example.com/g.apk"), started.data)

        shadowOf(view).webChromeClient.onReceivedTitle(view, "周年活动")
        assertEquals("周年活动", a.findViewById<TextView>(R.id.browse_title).text.toString())

        // With history, Back calls goBack once and leaves the activity open. Without history, Back
        // finishes it.
        shadowOf(view).setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1, shadowOf(view).goBackInvocations)
        assertFalse(a.isFinishing)
        shadowOf(view).setCanGoBack(false)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
