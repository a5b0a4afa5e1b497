/*
 * Drives the user center through its "福利" and "账单" panel items and checks toasts, views and what
 * the account server records. Each test logs in through TestHost in setUp, opens the center with
 * open, and acts with tap or direct clicks. It calls TestHost.settle before asserting so queued
 * work and replies have landed. The QR save tests set PluginHostCompat.mainActivity, a shared
 * property that tearDown puts back to null. serveQrCode must run before a save so Glide answers
 * the QR address with local JPEG bytes.
 */
package com.valmelor.sdk.plugin.center

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GenericLoaderFactory
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.stream.HttpUrlGlideUrlLoader
import com.valmelor.sdk.plugin.base.PluginCache
import com.valmelor.sdk.plugin.base.PluginHostCompat
import com.valmelor.sdk.plugin.ext.replaceFrag
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import com.valmelor.sdk.plugin.center.TestHost.tap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.AccountServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

/** Free stuff (redeem code, save the QR) and the bill pages, with their rules. */
@RunWith(RobolectricTestRunner::class)
class BillAndFreeStuffTest {

    @Before
    fun setUp() = TestHost.login()

    @After
    fun tearDown() {
        // Cleared so a later test does not start with the activity this test set.
        PluginHostCompat.mainActivity = null
    }

    @Test
    fun redeemCodeRaisesBalanceAndQrIsSavedToTheAlbum() {
        val center = open("福利")
        // The server accepts this code, and redeeming it takes the balance from 100.00 to 102.00.
        val code = AccountServer.state.redeemCodes.first()
        // The surrounding spaces mean success below also shows that the input is trimmed before it
        // is sent.
        center.findViewById<EditText>(R.id.codeEdit).setText(" $code ")
        tap(center, "领取")
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast())
        assertEquals("102.00", AccountServer.state.balance)
        center.onBackPressed()
        TestHost.settle()
        // After going back the panel shows the new balance as "102.0", not the server's
        // two-decimal "102.00".
        assertTrue(TestHost.texts(center).contains("余额：102.0"))

        tap(center, "福利")
        PluginHostCompat.mainActivity = center
        tap(center, "保存到相册")
        // No storage permission has been granted yet, so the first save is refused with a toast.
        assertEquals("没有存储权限，保存失败", ShadowToast.getTextOfLatestToast())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // From here Glide answers the QR address with the local JPEG.
        serveQrCode()
        tap(center, "保存到相册")
        // The save finishes asynchronously, so the test polls until the toast appears or 10 s
        // pass.
        settleUntil { ShadowToast.getTextOfLatestToast() == "保存成功" }
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "示例微信公众号二维码.jpg")
        // A non-empty file in the public Pictures directory shows that the image bytes were
        // written.
        assertTrue(saved.length() > 0)
        // A second save of a file that already exists is expected to answer "已保存".
        tap(center, "保存到相册")
        settleUntil { ShadowToast.getTextOfLatestToast() == "已保存" }
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leavingWhileTheQrDownloadsDropsTheSave() {
        val center = open("福利")
        PluginHostCompat.mainActivity = center
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        serveQrCode()
        // There is no settle after the click, so the back press comes before the download can
        // finish.
        center.findViewById<View>(R.id.save_wx_qr_code).performClick()
        center.onBackPressed()
        TestHost.settle()
        // A download that completes after the page is left must not write the file.
        assertFalse(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "示例微信公众号二维码.jpg").exists())
    }

    @Test
    fun newerFreeStuffScreenTakesTheServersSuccess() {
        val center = open("福利")
        // Shows FreeStuffFragment in the center's container in place of the page the panel opened.
        center.replaceFrag(R.id.plugin_center_container, FreeStuffFragment.newInstance(), true)
        TestHost.settle()
        center.findViewById<EditText>(R.id.edit_key).setText(AccountServer.state.redeemCodes.first())
        tap(center, "领取")
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast())
        // A successful redeem on this screen also clears the code field.
        assertEquals("", center.findViewById<EditText>(R.id.edit_key).text.toString())
    }

    @Test
    fun redeemChecksTheCodeAndShowsTheServersMessage() {
        val center = open("福利")
        // A code of only spaces counts as empty, so the client toasts and sends nothing.
        center.findViewById<EditText>(R.id.codeEdit).setText("   ")
        tap(center, "领取")
        assertEquals("请输入兑换码", ShadowToast.getTextOfLatestToast())
        assertTrue(AccountServer.requests.none { it.first == "Personal/wxcodeforaward" })
        center.findViewById<EditText>(R.id.codeEdit).setText("WXWRONG00")
        tap(center, "领取")
        // This toast text comes from the server's reply to an unknown code.
        assertEquals("兑换码无效", ShadowToast.getTextOfLatestToast())
        // A failed redeem leaves the cached balance at its starting 100.00.
        assertEquals("100.00", PluginCache.userProfile.balance)
    }

    @Test
    fun billPagesByIdWithPaidAndFailedStatus() {
        val center = open("账单")
        val list = center.findViewById<RecyclerView>(R.id.recyclerView)
        // Row 0 is a failed payment shown in red, and row 1 a paid one shown in black.
        assertEquals(listOf("钻石×300", "30.00", "支付失败"), rowTexts(list.getChildAt(0)))
        assertEquals(Color.RED, list.getChildAt(0).findViewById<TextView>(R.id.payState).currentTextColor)
        assertEquals(listOf("钻石×60", "6.00", "支付成功"), rowTexts(list.getChildAt(1)))
        assertEquals(Color.BLACK, list.getChildAt(1).findViewById<TextView>(R.id.payState).currentTextColor)
        scrollToEnd(list)
        // "-1" asks for the first page, and scrolling to the footer asks for the page after "16".
        assertEquals(listOf("-1", "16"), billRequests())
        // Two pages of 10 rows.
        assertEquals(21, list.adapter!!.itemCount) // 20 and the footer
    }

    @Test
    fun billPagingEndsAndAFailedPageOrFirstLoadReloads() {
        val session = AccountServer.state.sessionId
        // With an expired session the server rejects the first load, so the error view shows.
        AccountServer.state.sessionId = "sess-expired"
        val center = open("账单")
        assertTrue(TestHost.texts(center).containsAll(listOf("加载失败，请检查网络", "重新加载")))
        AccountServer.state.sessionId = session
        // The reload sends a second "-1" request with the valid session and gets 10 rows plus the
        // footer, 11 items.
        tap(center, "重新加载")
        val list = center.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(11, list.adapter!!.itemCount)

        AccountServer.state.sessionId = "sess-expired"
        // The next page fails, and the footer turns to its tap-to-retry text.
        scrollToEnd(list)
        assertEquals("加载失败，点击重试", footerText(list))
        synchronized(AccountServer) { // a tap loads again, with the spinner until the reply
            footer(list).performClick()
            TestHost.settle()
            assertEquals(View.VISIBLE, footer(list).findViewById<View>(R.id.load_indicator).visibility)
        }
        // Once the lock is released the reply arrives and still fails on the expired session.
        TestHost.settle()
        assertEquals("加载失败，点击重试", footerText(list))
        AccountServer.state.sessionId = session
        // The footer stays clickable after a failure, so a tap can retry.
        assertTrue(footer(list).isEnabled)
        footer(list).performClick()
        TestHost.settle()
        // The "16" retry added 10 rows (21 items). This scroll asks from "6" and gets 5 rows, 26
        // items in all.
        scrollToEnd(list)
        assertEquals(26, list.adapter!!.itemCount)
        scrollToEnd(list)
        // The 5-row page is shorter than 10, so paging ends and the last scroll sends no request.
        assertEquals("没有更多了", footerText(list))
        // Two first loads, three tries for the second page and one request for the third.
        assertEquals(listOf("-1", "-1", "16", "16", "16", "6"), billRequests())
    }

    /** The user center with the page of its panel item [label] open. */
    private fun open(label: String): UserCenterActivity {
        // setup() takes the activity through create, start and resume, and settle lets its first
        // load finish before the panel item is tapped.
        val center = Robolectric.buildActivity(UserCenterActivity::class.java).setup().get()
        TestHost.settle()
        tap(center, label)
        return center
    }

    /**
     * The last_id parameter of each bill request, in the order the requests were sent.
     */
    private fun billRequests() = AccountServer.requests.filter { it.first == "Personal/chargeListInApp" }.map { it.second["last_id"] }

    /** A bill row's product, amount and status (its time depends on the time zone). */
    private fun rowTexts(row: View) = TestHost.texts(row).let { listOf(it[0], it[1], it[3]) }

    /**
     * The footer is the last laid-out child. The assertion fails the test if that child is not at
     * the adapter's last position, for example when the list was not scrolled to the end.
     */
    private fun footer(list: RecyclerView): View = list.getChildAt(list.childCount - 1).also {
        assertEquals(list.adapter!!.itemCount - 1, list.getChildAdapterPosition(it))
    }

    private fun footerText(list: RecyclerView) = footer(list).findViewById<TextView>(R.id.load_state_text).text.toString()

    private fun scrollToEnd(list: RecyclerView) {
        // The test relies on this scroll to make the list ask for its next page.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        TestHost.settle()
    }

    private fun settleUntil(done: () -> Boolean) {
        // Polls TestHost.settle in 50 ms steps for up to 10 s. It does not assert, so callers
        // check the result themselves.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) TestHost.settle(quietMillis = 50)
    }

    /** Glide fetches the QR image (a web address) through this, a small JPEG; other images as before. */
    private fun serveQrCode() {
        val bytes = ByteArrayOutputStream().also {
            // A blank 32×32 bitmap compressed as JPEG at quality 90 gives a small valid image.
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        Glide.get(RuntimeEnvironment.getApplication()).register(GlideUrl::class.java, InputStream::class.java,
            object : ModelLoaderFactory<GlideUrl, InputStream> {
                override fun build(context: Context, factories: GenericLoaderFactory): ModelLoader<GlideUrl, InputStream> {
                    // The stock HTTP loader still handles every other address.
                    val web = HttpUrlGlideUrlLoader.Factory().build(context, factories)
                    return ModelLoader { url, w, h ->
                        if (!url.toStringUrl().endsWith("/weixin.jpg")) web.getResourceFetcher(url, w, h) else object : DataFetcher<InputStream> {
                            override fun loadData(priority: Priority) = bytes.inputStream()
                            override fun cleanup() {}
                            // Glide uses this id as the cache key, so repeated loads of the URL
                            // share one entry.
                            override fun getId() = url.toStringUrl()
                            override fun cancel() {}
                        }
                    }
                }

                override fun teardown() {}
            })
    }
}
