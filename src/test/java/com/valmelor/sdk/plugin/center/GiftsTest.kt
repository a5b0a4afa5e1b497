/*
 * Opens the gift bag screen from the user center and checks claiming, the code dialog with copy
 * and share, the gift box, and the error and empty states. giftBags taps the "礼包" grid item, takes
 * the intent that Robolectric recorded, builds GiftBagAct from it by hand and waits out the
 * delayed first load. Tests then click row buttons by id through the local tap, which settles
 * after each click. Codes and bag lists are compared with AccountServer.state. setUp turns on
 * activity checks, so a share to an app that is not installed fails.
 */
package com.valmelor.sdk.plugin.center

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.valmelor.sdk.plugin.center.gift.GiftBagAct
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.AccountServer
import java.io.File
import java.time.Duration

/** Gift bags from the user center's "礼包" panel item, and their errors and states. */
@RunWith(RobolectricTestRunner::class)
class GiftsTest {

    @Before
    fun setUp() {
        TestHost.login()
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true) // a missing app throws, as on a device
    }

    @Test
    fun claimShowsCodeCopiesSharesAndGiftBoxListsIt() {
        val act = giftBags()
        assertTrue(TestHost.texts(act).containsAll(listOf("新手礼包", "剩余100%", "每日登录礼包", "剩余25%", "钻石×20，经验药水×2")))
        // Claiming stores the bag's code in the server's gift box under bag id "102".
        tap(row(act, "每日登录礼包"), R.id.gift_get)
        val code = AccountServer.state.giftBox.getValue("102")
        // A claimed bag's button turns to "查看", and tapping it again opens the code dialog instead
        // of claiming.
        assertEquals("查看", button(act, "每日登录礼包"))
        tap(row(act, "每日登录礼包"), R.id.gift_get)
        // single() fails the test unless exactly one dialog fragment is showing.
        val dialog = act.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single().dialog
        assertTrue(TestHost.texts(dialog.window.decorView).containsAll(listOf("钻石×20，经验药水×2", code)))
        dialog.findViewById<View>(R.id.copy_code).performClick()
        assertEquals("礼包码复制成功", ShadowToast.getTextOfLatestToast())
        val cm = act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(code, cm.primaryClip!!.getItemAt(0).text.toString())
        dialog.findViewById<View>(R.id.share_qq).performClick()
        // No installed app handles this share, so the click ends in a toast.
        assertEquals("未找到手机QQ客服端", ShadowToast.getTextOfLatestToast())
        // Shares the app's icon, here not a bitmap (as an adaptive icon), as a picture.
        shadowOf(act.packageManager).setApplicationIcon(act.packageName, GradientDrawable().apply { setSize(48, 48) })
        // The assertion below expects the 48×48 drawable written as a JPEG under the external
        // cache directory.
        dialog.findViewById<View>(R.id.share_qzone).performClick()
        assertTrue(File(act.externalCacheDir, "icon/icon.jpg").length() > 0)
        dialog.dismiss()
        // The gift box lists only claimed bags: the daily bag appears and the unclaimed starter
        // bag does not.
        tap(act.window.decorView, R.id.gift_box)
        assertTrue(TestHost.texts(act).contains("每日登录礼包"))
        assertFalse(TestHost.texts(act).contains("新手礼包"))
        // Back leaves the gift box for the full list without finishing the activity.
        act.onBackPressed()
        TestHost.settle()
        assertTrue(TestHost.texts(act).containsAll(listOf("新手礼包", "每日登录礼包")))
        assertFalse(act.isFinishing)
    }

    @Test
    fun failedListReloadsEmptyGiftBoxSaysSoAndClaimErrorsAreToasted() {
        val session = AccountServer.state.sessionId
        // With an expired session the first load fails and shows the reload view.
        AccountServer.state.sessionId = "sess-expired"
        val act = giftBags()
        assertTrue(TestHost.texts(act).containsAll(listOf("加载失败，请检查网络", "重新加载")))
        AccountServer.state.sessionId = session
        tap(act.window.decorView, R.id.plugin_reload)
        assertTrue(TestHost.texts(act).contains("新手礼包"))
        tap(act.window.decorView, R.id.gift_box)
        // With nothing claimed, the screen shows only its title and the empty text.
        assertEquals(listOf("礼包", "暂无内容"), TestHost.texts(act))
        act.onBackPressed()
        TestHost.settle()

        val list = act.findViewById<RecyclerView>(R.id.recyclerView)
        // Scrolls so the last bag's row is laid out, because row searches only existing children.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        TestHost.settle()
        tap(row(act, "限量周年礼包"), R.id.gift_get)
        // The server reports the bag as used up, and the button keeps its unclaimed text.
        assertEquals("礼包已被领完", ShadowToast.getTextOfLatestToast())
        assertEquals("领取", button(act, "限量周年礼包"))
        // With the server stopped, the next claim fails at the network level.
        AccountServer.stop()
        tap(row(act, "限量周年礼包"), R.id.gift_get)
        val end = System.currentTimeMillis() + 10_000
        // The failure arrives asynchronously, so the test waits up to 10 s for the toast to change
        // from the previous one.
        while (ShadowToast.getTextOfLatestToast() == "礼包已被领完" && System.currentTimeMillis() < end) TestHost.settle(50)
        assertEquals("网络连接失败，请稍后重试。", ShadowToast.getTextOfLatestToast())
        // No loading dialog is left behind after the failure.
        assertNull(act.supportFragmentManager.findFragmentByTag("LoadIndicatorDialog"))
    }

    @Test
    fun emptyBagListStillShowsTheGiftBoxAndALateGiftBoxReplyIsDropped() {
        val packs = AccountServer.state.giftPacks
        AccountServer.state.giftPacks = emptyList()
        // An empty bag list while bag "101" is already claimed.
        AccountServer.state.giftBox["101"] = "G101CODE"
        val act = giftBags()
        assertTrue(TestHost.texts(act).contains("暂无内容"))
        // Restored before the gift box loads, which then lists the bag claimed as 101.
        AccountServer.state.giftPacks = packs
        tap(act.window.decorView, R.id.gift_box)
        assertTrue(TestHost.texts(act).contains("新手礼包"))
        act.onBackPressed()
        synchronized(AccountServer) { // back is pressed before the gift box arrives
            act.findViewById<View>(R.id.gift_box).performClick()
            act.onBackPressed()
        }
        // The late gift box reply lands here, after back, and the page must ignore it.
        TestHost.settle()
        // The page still shows the empty list, not the gift box's bag.
        assertTrue(TestHost.texts(act).contains("暂无内容"))
        assertFalse(TestHost.texts(act).contains("新手礼包"))
    }

    /** The gift bag screen the user center's "礼包" item opens, once its first load is done. */
    private fun giftBags(): FragmentActivity {
        val center = Robolectric.buildActivity(UserCenterActivity::class.java).setup().get()
        TestHost.settle()
        val grid = center.findViewById<RecyclerView>(R.id.panel_grid)
        (0 until grid.childCount).map { grid.getChildAt(it) }.first { TestHost.texts(it) == listOf("礼包") }.performClick()
        // Robolectric only records the start of an activity, so the intent is taken and checked
        // here.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(GiftBagAct::class.java.name, intent.component!!.className)
        // Built from that same intent so it gets whatever extras the center set.
        val act = Robolectric.buildActivity(GiftBagAct::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // the list loads 500 ms late
        TestHost.settle()
        return act
    }

    /** The list row showing [title]. */
    private fun row(act: Activity, title: String): View {
        val list = act.findViewById<RecyclerView>(R.id.recyclerView)
        // Searches only laid-out children; first() fails the test if no row shows the title.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { TestHost.texts(it).contains(title) }
    }

    private fun button(act: Activity, title: String) = row(act, title).findViewById<TextView>(R.id.gift_get).text.toString()

    private fun tap(root: View, id: Int) {
        // A local overload that clicks by view id, where TestHost.tap takes a text label.
        root.findViewById<View>(id).performClick()
        TestHost.settle()
    }
}
