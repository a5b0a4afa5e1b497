/*
 * Covers the invite page and the recommended games screen: the QR image request, share intents and
 * the clipboard, then a game's download, install and launch. Shares and launches are read back
 * from Robolectric's record of started activities through next, which fails when nothing was
 * started. games installs okdownload's provider and reports an active Wi-Fi network before it
 * opens the screen. Free storage comes from ShadowStatFs: the download is expected to fail without
 * registered stats and finish with them. settleUntil waits for a text to appear and then asserts
 * it, so a download that stalls fails the test after 20 s.
 */
package com.valmelor.sdk.plugin.center

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.liulishuo.okdownload.OkDownloadProvider
import com.valmelor.sdk.plugin.DOWNLOAD_DIR
import com.valmelor.sdk.plugin.center.game.GamesAct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import com.valmelor.sdk.plugin.center.TestHost.tap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import standin.AccountServer
import java.io.File
import java.net.URLEncoder
import java.time.Duration
import java.util.zip.ZipFile

/** Invite friends (QR, share, copy link) and recommended games (list, download, install, open). */
@RunWith(RobolectricTestRunner::class)
class InviteAndGamesTest {

    /**
     * A getter rather than a stored value, because Robolectric gives each test its own
     * application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestHost.login()

    @Test
    fun inviteShowsQrSharesAndCopiesLink() {
        val center = center()
        tap(center, "邀请好友")
        val link = "http://share.sdk-vendor.example/aboutshare/sharepagev2?userid=10001&appid=1001"
        // The QR image is asked of the QR service for the share link.
        val qr = center.findViewById<ImageView>(R.id.plugin_center_shared_code).tag
        // The image view's tag holds Glide's request, and its private "model" field is the address
        // that was requested.
        val model = qr.javaClass.getDeclaredField("model").apply { isAccessible = true }.get(qr)
        // The share link goes URL-encoded as the url parameter of the QR service.
        assertEquals("https://www.sdk-vendor.example/index/qrcode/?url=" + URLEncoder.encode(link, "UTF-8"), model)
        tap(center, "微信好友")
        // This share starts a fixed activity by class name and passes the link as EXTRA_TEXT.
        next().run {
            assertEquals("com.tencent.mm.ui.tools.ShareImgUI", component!!.className)
            assertEquals(link, getStringExtra(Intent.EXTRA_TEXT))
        }
        // From here an intent that no activity handles throws, and the page turns that into a
        // toast.
        shadowOf(app).checkActivities(true) // QQ is not installed
        tap(center, "QQ好友")
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast())
        tap(center, "复制链接")
        assertEquals("链接已复制到剪切板", ShadowToast.getTextOfLatestToast())
        val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard holds the same link as the share.
        assertEquals(link, cm.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun gamesAreListedDownloadedInstalledAndOpened() {
        val games = games()
        assertTrue(TestHost.texts(games).containsAll(listOf("星海远征", "剑影江湖", "萌宠乐园")))
        // Registers 4096 blocks of 4096 bytes, all free and available, for the download directory:
        // 16 MiB.
        ShadowStatFs.registerStats(File(DOWNLOAD_DIR), 4096, 4096, 4096)
        tap(games, "下载")
        // The row's button turns to "安装" once the download has finished.
        settleUntil { TestHost.texts(games).contains("安装") }
        val apk = File(DOWNLOAD_DIR, "星海远征.apk")
        // The file is a real zip archive holding a README entry.
        assertNotNull(ZipFile(apk).use { it.getEntry("README.txt") })
        tap(games, "安装")
        next().run {
            // Install hands the file to the system installer as an APK view intent.
            assertEquals(Intent.ACTION_VIEW, action)
            assertEquals("application/vnd.android.package-archive", type)
        }
        val pkg = "com.example.starsea"
        val pm = shadowOf(app.packageManager)
        // Registers the game as installed, with a launcher activity the page can start.
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } })
        val main = ComponentName(pkg, "$pkg.MainActivity")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // After the package-added broadcast the downloaded APK is expected to be deleted.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg")))
        TestHost.settle()
        assertFalse(apk.exists())
        tap(games, "打开")
        assertEquals(main, next().component)
    }

    @Test
    fun downloadWithoutFreeSpaceOffersRetry() {
        val games = games()
        // No stats are registered yet at this point.
        tap(games, "下载") // the storage has no free space
        settleUntil { TestHost.texts(games).contains("重试") }
        ShadowStatFs.registerStats(File(DOWNLOAD_DIR), 4096, 4096, 4096)
        // "重试" starts the download again now that space is registered.
        tap(games, "重试")
        settleUntil { TestHost.texts(games).contains("安装") }
        assertTrue(File(DOWNLOAD_DIR, "星海远征.apk").length() > 0)
    }

    @Test
    fun gamesListShowsErrorThenEmptyOnReload() {
        val session = AccountServer.state.sessionId
        AccountServer.state.sessionId = "sess-expired"
        val games = games()
        assertTrue(TestHost.texts(games).contains("加载失败，请检查网络"))
        AccountServer.state.sessionId = session
        // The reload gets an empty list, and its empty text must replace the error view.
        AccountServer.state.games = emptyList()
        tap(games, "重新加载")
        val texts = TestHost.texts(games)
        assertTrue(texts.contains("暂无内容"))
        assertFalse(texts.contains("加载失败，请检查网络"))
    }

    // ---------------------------------------------------------------- the user's moves

    private fun center(): Activity =
        Robolectric.buildActivity(UserCenterActivity::class.java).setup().get().also { TestHost.settle() }

    /** The recommended games screen on Wi-Fi, opened from the panel, once its first load has answered. */
    private fun games(): Activity {
        // The app's process creates okdownload's provider at its start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(OkDownloadProvider::class.java)
        // Reports a connected Wi-Fi network as the active one.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        tap(center(), "推荐游戏")
        val intent = next()
        assertEquals(GamesAct::class.java.name, intent.component!!.className)
        val act = Robolectric.buildActivity(GamesAct::class.java, intent).setup().get()
        // Moves the main looper 500 ms ahead so the delayed first load runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        TestHost.settle()
        return act
    }

    /**
     * Takes the next recorded start out of the list, so each call sees a new one.
     */
    private fun next(): Intent = shadowOf(app).nextStartedActivity ?: error("no activity started")

    private fun settleUntil(done: () -> Boolean) {
        // Gives 20 s, then settles once more and asserts, so a timeout fails here.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) TestHost.settle(quietMillis = 50)
        TestHost.settle()
        assertTrue(done())
    }
}
