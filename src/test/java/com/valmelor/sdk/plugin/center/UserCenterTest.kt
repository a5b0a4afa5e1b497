/*
 * Tests the user center's main page under Robolectric: the profile header, the function panel in
 * its ViewPager, the auto-login and floater toggles, the switch-account dialog and the about page.
 * Each test logs in afresh and launches a new UserCenterActivity with launch(). The panel is read
 * page by page through the grids in the pager, and cells are found by their only text.
 * AccountServer's request log counts how often the extra profile is fetched, and
 * PluginHostCompat.calls records what the center asked of the host.
 */
package com.valmelor.sdk.plugin.center

import android.app.Activity
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.valmelor.sdk.plugin.base.PluginCache
import com.valmelor.sdk.plugin.base.PluginHostCompat
import com.valmelor.sdk.plugin.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.AccountServer

/** The user center's main page, its toggles, switching account and the about page. */
@RunWith(RobolectricTestRunner::class)
class UserCenterTest {

    @Before
    fun setUp() = TestHost.login()

    /**
     * Built through setup() and settled, so the extra-profile request has been answered before the
     * test reads the page.
     */
    private fun launch(): UserCenterActivity =
        Robolectric.buildActivity(UserCenterActivity::class.java).setup().get().also { TestHost.settle() }

    /**
     * Counts requests to Personal/personalCenter in AccountServer's log; the overview test uses
     * the count to tell a cached extra profile from a refetch.
     */
    private fun extraProfileRequests() = AccountServer.requests.count { it.first == "Personal/personalCenter" }

    private fun title(a: Activity) = a.findViewById<TextView>(R.id.pluginCenterTitle).text.toString()

    /**
     * Taps by view id, unlike TestHost.tap, which finds a view by its text.
     */
    private fun tap(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        TestHost.settle()
    }

    /** The panel's pages in order, as their grids. */
    private fun pages(a: Activity): List<RecyclerView> {
        val pager = a.findViewById<ViewPager>(R.id.pc_panel_pager)
        // Each child of the pager is expected to hold a panel_grid, and the list follows the
        // pager's children in order.
        return (0 until pager.childCount).map { pager.getChildAt(it).findViewById<RecyclerView>(R.id.panel_grid) }
    }

    /** Taps the panel cell labelled [label]. */
    private fun tapPanel(a: Activity, label: String) {
        // A page is chosen by any text under its grid, but the cell must show exactly the label
        // and nothing else, so 我的消息(新) must be given with its badge suffix.
        val grid = pages(a).first { g -> TestHost.texts(g).contains(label) }
        (0 until grid.childCount).map { grid.getChildAt(it) }.first { TestHost.texts(it) == listOf(label) }.performClick()
        TestHost.settle()
    }

    /**
     * singleOrNull gives null when no LogoutDialog is attached, which the about test uses to check
     * that cancel dismissed the dialog.
     */
    private fun logoutDialog(a: UserCenterActivity) =
        a.supportFragmentManager.fragments.filterIsInstance<LogoutDialog>().singleOrNull()

    @Test
    fun overviewShowsProfilePanelAndExtraProfileCachedUntilForcedRefresh() {
        // An avatar URL on AccountServer, so that the avatar load goes through the server.
        PluginCache.userProfile.avatar = AccountServer.baseUrl + "files/icon/me.png"
        val a = launch()
        val texts = TestHost.texts(a)
        // The whole text list is the failure message, so a failure shows what was on screen.
        assertTrue(texts.toString(), texts.containsAll(listOf(
            "用户中心", "账号：player10001", "未实名", "手机：138****8000", "余额：100.00", "版本：3.2.0",
            "kefu_10001", "800012345"
        )))
        assertEquals(
            listOf("礼包", "我的消息(新)", "福利", "个人资料", "账号安全", "联系客服", "账单", "邀请好友", "推荐游戏", "关于我们"),
            pages(a).flatMap { TestHost.texts(it) })
        // The avatar is the picture the server serves, not the layout's placeholder.
        val avatar = a.findViewById<ImageView>(R.id.userAvatar)
        val end = System.currentTimeMillis() + 5000
        // Glide loads off the main thread, so the test polls for up to 5 seconds for a
        // GlideDrawable to replace the placeholder.
        while (avatar.drawable !is GlideDrawable && System.currentTimeMillis() < end) TestHost.settle(50)
        assertTrue(avatar.drawable is GlideDrawable)
        // The launch fetched the extra profile once.
        assertEquals(1, extraProfileRequests())

        // Back to the main page: the cached extra profile is used.
        AccountServer.state.balance = "188.00"
        // The server's balance has changed, but a plain return from the profile page must keep the
        // cached 100.00 and make no second request.
        tapPanel(a, "个人资料")
        a.onBackPressed(); TestHost.settle()
        assertEquals(1, extraProfileRequests())
        assertTrue(TestHost.texts(a).contains("余额：100.00"))

        // A changed avatar forces a refresh: the new balance is read from the server.
        tapPanel(a, "个人资料")
        // An OK result from the avatar pick, even without data, marks the profile as changed.
        // Going back then refetches, which makes 2 requests and shows 188.00.
        tap(a, R.id.alterAvatar)
        val pick = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, null)
        a.onBackPressed(); TestHost.settle()
        assertEquals(2, extraProfileRequests())
        assertTrue(TestHost.texts(a).contains("余额：188.00"))
    }

    @Test
    fun autoLoginAndFloaterToggles() {
        val a = launch()
        val autoLogin = a.findViewById<CheckBox>(R.id.auto_login_cb)
        val floater = a.findViewById<CheckBox>(R.id.floater_cb)
        // Both toggles start checked.
        assertTrue(autoLogin.isChecked && floater.isChecked)

        tap(a, R.id.auto_login_switch)
        assertFalse(autoLogin.isChecked)
        // The auto-login choice is written to Prefs under AUTO_LOGIN; because getBoolean defaults
        // to true here, a false read can only come from a stored false.
        assertFalse(Prefs.prefs.getBoolean("AUTO_LOGIN", true))

        tap(a, R.id.floater_switch)
        assertFalse(floater.isChecked)
        // The floater toggle goes through the host: its only recorded call is toggleFloater.
        assertEquals(listOf("toggleFloater"), PluginHostCompat.calls)
    }

    @Test
    fun switchAccountLogsOutAndClosesTheCenter() {
        val a = launch()
        tap(a, R.id.switchAccount)
        // Switching asks first through a LogoutDialog, and the !! fails the test if none is shown.
        val dialog = logoutDialog(a)!!
        assertTrue(TestHost.texts(dialog.view!!).contains("确定要切换账号吗？"))
        dialog.view!!.findViewById<View>(R.id.pc_ok).performClick()
        TestHost.settle()
        // Confirming calls the host's logout, clears the cached profile and closes the center.
        assertEquals(listOf("logout"), PluginHostCompat.calls)
        assertNull(PluginCache.userProfileOrNull)
        assertTrue(a.isFinishing)
    }

    @Test
    fun aboutShowsVersionAndDateAndOffersSwitchAccount() {
        val a = launch()
        tapPanel(a, "关于我们")
        assertEquals("关于我们", title(a))
        // The about page shows the version and a date label.
        assertTrue(TestHost.texts(a).containsAll(listOf("3.2.0", "2020.2.24")))

        tap(a, R.id.switchAccount)
        val dialog = logoutDialog(a)!!
        // Cancel keeps the session and the center.
        dialog.view!!.findViewById<View>(R.id.pc_cancel).performClick()
        TestHost.settle()
        assertNull(logoutDialog(a))
        // Cancel removes the dialog without any call to the host.
        assertTrue(PluginHostCompat.calls.isEmpty())
        assertFalse(a.isFinishing)
    }

    @Test
    fun panelSplitsIntoTwoPagesByOrientation() {
        // Portrait: 3 columns, 9 + 9 cells; "about" opens page two.
        var pages = pages(launch())
        // In portrait each page is a 3-column grid of 9 cells. Page two holds only the about cell
        // with text, so its other cells show none.
        assertEquals(listOf(3, 3), pages.map { (it.layoutManager as GridLayoutManager).spanCount })
        assertEquals(listOf(9, 9), pages.map { it.adapter!!.itemCount })
        assertEquals(listOf("关于我们"), TestHost.texts(pages[1]))

        // Landscape: 4 columns, 8 + 8 cells; invite and recommend move before the bill.
        RuntimeEnvironment.setQualifiers("+land")
        // The qualifier applies to activities built afterwards, so this second launch lays out in
        // landscape.
        pages = pages(launch())
        assertEquals(listOf(4, 4), pages.map { (it.layoutManager as GridLayoutManager).spanCount })
        // Trace: 10 labelled cells in grids of 8. Page one takes 8, with invite and recommend as
        // its last two, and page two holds bill and about, with the rest of its 8 cells showing no
        // text.
        assertEquals(listOf(8, 8), pages.map { it.adapter!!.itemCount })
        assertEquals(listOf("邀请好友", "推荐游戏"), TestHost.texts(pages[0]).takeLast(2))
        assertEquals(listOf("账单", "关于我们"), TestHost.texts(pages[1]))
    }

    @Test
    fun withoutMobileTheBindPromptShowsAndOpensBindMobile() {
        // An empty mobile counts as unbound.
        PluginCache.userProfile.mobile = ""
        val a = launch()
        val mobile = a.findViewById<TextView>(R.id.userMobile)
        assertEquals("手机：未绑定", mobile.text.toString())
        // There is exactly one colour span over the label, and it is red.
        val span = (mobile.text as Spanned).getSpans(0, mobile.text.length, ForegroundColorSpan::class.java).single()
        assertEquals(android.graphics.Color.RED, span.foregroundColor)
        // The account falls back to the mobile only when there is no user name; here the name shows.
        assertTrue(TestHost.texts(a).contains("账号：player10001"))

        // Tapping the unbound label opens the bind-mobile fragment in the center's container, and
        // the title follows.
        tap(a, R.id.userMobile)
        assertEquals("绑定手机", title(a))
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.plugin_center_container) is CenterBindMobileFrag)
    }

    @Test
    fun extraProfileErrorFromServerIsToasted() {
        // The server's session no longer matches, so the extra-profile request gets an error,
        // which is toasted.
        AccountServer.state.sessionId = "expired"
        val a = launch()
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast())
        // The layout's defaults stay in place of the service numbers.
        assertFalse(TestHost.texts(a).contains("kefu_10001"))
    }

    @Test
    fun messagesEntryShowsUnreadBadgeOnlyWithUnreadMessages() {
        // Position 1 of the first page is the messages cell.
        fun messageCell(a: Activity) = pages(a)[0].getChildAt(1)
        var cell = messageCell(launch())
        assertEquals(listOf("我的消息(新)"), TestHost.texts(cell))
        assertEquals(View.VISIBLE, cell.findViewById<View>(R.id.func_badge).visibility)

        // With no unread messages, the label drops its suffix and the badge is not visible.
        PluginCache.userProfile.unread = 0
        cell = messageCell(launch())
        assertEquals(listOf("我的消息"), TestHost.texts(cell))
        assertTrue(cell.findViewById<View>(R.id.func_badge).visibility != View.VISIBLE)
    }

    @Test
    fun reusedPanelCellsShowTheirNewItemOnly() {
        val pages = pages(launch())
        // The message cell's row, reused for the gift bags: no badge.
        val messages = pages[0].findViewHolderForAdapterPosition(1)!!
        @Suppress("UNCHECKED_CAST")
        (pages[0].adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(messages, 0)
        assertEquals(listOf("礼包"), TestHost.texts(messages.itemView))
        // The gift-bag item must clear the badge that the messages item had set.
        assertTrue(messages.itemView.findViewById<View>(R.id.func_badge).visibility != View.VISIBLE)
        // A placeholder's row, reused for "about": it takes clicks again.
        val placeholder = pages[1].findViewHolderForAdapterPosition(1)!!
        // Position 1 of page two is a placeholder cell, shown disabled.
        assertFalse(placeholder.itemView.isEnabled)
        @Suppress("UNCHECKED_CAST")
        (pages[1].adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(placeholder, 0)
        // Binding the about item must enable the row again.
        assertTrue(placeholder.itemView.isEnabled)
    }
}
