/*
 * Opens the user center's messages page and checks its unread and read tabs, paged lists, and
 * detail views. It also checks how the cached unread count and the host floater follow reads.
 * messages taps the "我的消息" grid item and settles so both tabs have loaded, and fragment and list
 * reach each tab's ListView through MessagesFragment's child fragments. Paging is driven by
 * scrollToEnd, which fires the list's idle scroll callback by hand. Requests and message state are
 * read back from AccountServer, and host calls from PluginHostCompat.calls.
 */
package com.valmelor.sdk.plugin.center

import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.ListView
import android.widget.TextView
import com.valmelor.sdk.plugin.base.PluginCache
import com.valmelor.sdk.plugin.base.PluginHostCompat
import com.valmelor.sdk.plugin.center.message.BaseMessageFragment
import com.valmelor.sdk.plugin.center.message.MessagesFragment
import com.valmelor.sdk.plugin.center.message.ReadMessageFrag
import com.valmelor.sdk.plugin.center.message.UnreadMessageFrag
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AccountServer

/** Messages from the user center's "我的消息" panel item: tabs, pages, reading, detail. */
@RunWith(RobolectricTestRunner::class)
class MessagesTest {

    @Before
    fun setUp() = TestHost.login()

    @Test
    fun tabsListPagesAndReadingOpensDetailAndLowersUnread() {
        val center = messages()
        val tabs = center.findViewById<ViewGroup>(R.id.center_stub)
        // The tab bar holds exactly the two tab labels.
        assertEquals(listOf("未读", "已读"), TestHost.texts(tabs))
        val unread = list(center, UnreadMessageFrag::class.java)
        // Message 23 heads the unread list.
        assertTrue(TestHost.texts(unread.getChildAt(0)).containsAll(listOf("福利发放（第23期）", "福利发放摘要：请查看详情。")))
        assertEquals(11, unread.count) // 10 and the footer
        assertTrue(TestHost.texts(list(center, ReadMessageFrag::class.java).getChildAt(0)).contains("福利发放（第11期）"))
        // Both tabs load at once, one request per type, and each asks for page 1 with 10 items.
        val asked = AccountServer.requests.filter { it.first == "Personal/message" }.map { it.second }
        assertEquals(setOf("0", "1"), asked.map { it["type"] }.toSet())
        assertTrue(asked.all { it["page"] == "1" && it["pagesize"] == "10" })
        tabs.findViewById<View>(R.id.read).performClick()
        TestHost.settle()
        // The read tab moves the pager to page 1 and is then disabled.
        assertEquals(1, center.findViewById<ViewPager>(R.id.pager).currentItem)
        assertFalse(tabs.findViewById<View>(R.id.read).isEnabled)

        // Clicking an unread message marks it read on the server and lowers the cached count to
        // 11.
        unread.performItemClick(unread.getChildAt(0), 0, 0)
        TestHost.settle()
        assertTrue(AccountServer.state.messages.first { it.id == "23" }.read)
        assertEquals(11, PluginCache.userProfile.unread)
        assertEquals("消息详情", center.findViewById<TextView>(R.id.pluginCenterTitle).text.toString())
        val web = findWeb(center.findViewById(R.id.plugin_center_container))!!
        // Robolectric's WebView does not call its client itself, so the page-finished callback is
        // called by hand, and the detail content is loaded after it.
        shadowOf(web).webViewClient.onPageFinished(web, "about:blank")
        assertTrue(shadowOf(web).lastLoadedUrl.contains("福利发放第23期"))
        // The count is not zero, so the floater is not updated.
        assertFalse(PluginHostCompat.calls.contains("updateFloater"))
    }

    @Test
    fun unreadCountFollowsTheServerAndTheFloaterUpdatesAtZero() {
        // Only the first message, id 23, stays unread.
        AccountServer.state.messages.drop(1).forEach { it.read = true }
        PluginCache.userProfile.unread = AccountServer.state.unread // 1: message 23
        val center = messages()
        val read = list(center, ReadMessageFrag::class.java)
        // Opening an already-read message shows the detail but changes no count and calls nothing
        // on the host.
        read.performItemClick(read.getChildAt(0), 0, 0) // an already-read message
        TestHost.settle()
        assertEquals("消息详情", center.findViewById<TextView>(R.id.pluginCenterTitle).text.toString())
        assertEquals(1, PluginCache.userProfile.unread)
        assertTrue(PluginHostCompat.calls.isEmpty())
        center.onBackPressed()
        TestHost.settle()
        val unread = list(center, UnreadMessageFrag::class.java)
        unread.performItemClick(unread.getChildAt(0), 0, 0)
        TestHost.settle()
        // Reading the last unread message takes the count to 0, which brings exactly one
        // updateFloater call.
        assertEquals(0, PluginCache.userProfile.unread)
        assertEquals(listOf("updateFloater"), PluginHostCompat.calls)
    }

    @Test
    fun failedLoadsShowTheirStateAndLoadAgainAndPagingEndsAtAShortPage() {
        val session = AccountServer.state.sessionId
        AccountServer.state.sessionId = "sess-expired"
        val center = messages()
        // On a failed load the tab page holds the reload view, so the page is read here rather
        // than its list.
        val page = fragment(center, UnreadMessageFrag::class.java).view!!
        assertTrue(TestHost.texts(page).containsAll(listOf("加载失败，请检查网络", "重新加载")))
        AccountServer.state.sessionId = session
        page.findViewById<View>(R.id.plugin_reload).performClick()
        TestHost.settle()
        val unread = list(center, UnreadMessageFrag::class.java)
        // 10 rows are loaded and the footer offers more.
        assertEquals("加载更多", footer(unread))
        AccountServer.state.sessionId = "sess-expired"
        scrollToEnd(unread)
        // The second page fails on the expired session.
        assertEquals("加载失败", footer(unread))
        AccountServer.state.sessionId = session
        scrollToEnd(unread)
        // The retry brings the last 2 rows. That page is shorter than 10, so paging ends.
        assertEquals(13, unread.count) // 12 and the footer
        assertEquals("没有更多数据了", footer(unread))
        val asked = AccountServer.requests.size
        scrollToEnd(unread)
        // At the end, scrolling sends no further request.
        assertEquals(asked, AccountServer.requests.size)
    }

    /** The user center with its "我的消息" page open and both tabs loaded. */
    private fun messages(): UserCenterActivity {
        val center = Robolectric.buildActivity(UserCenterActivity::class.java).setup().get()
        // Lets the center's first load finish before the grid is read.
        TestHost.settle()
        val grid = center.findViewById<ViewGroup>(R.id.panel_grid)
        (0 until grid.childCount).map { grid.getChildAt(it) }.first { TestHost.texts(it).single().startsWith("我的消息") }.performClick()
        TestHost.settle()
        return center
    }

    /**
     * Both tabs are child fragments of the single MessagesFragment. single() fails if a type is
     * missing or appears twice.
     */
    private fun <T : BaseMessageFragment> fragment(center: UserCenterActivity, type: Class<T>): T =
        center.supportFragmentManager.fragments.filterIsInstance<MessagesFragment>().single()
            .childFragmentManager.fragments.filterIsInstance(type).single()

    private fun list(center: UserCenterActivity, type: Class<out BaseMessageFragment>): ListView =
        fragment(center, type).view!!.findViewById(R.id.list_view)

    private fun footer(list: ListView) = list.findViewById<TextView>(R.id.load_state_text).text.toString()

    /** Scrolls [list] to its footer, as a fling that comes to rest there. */
    private fun scrollToEnd(list: ListView) {
        // Brings the footer into view, then settles so the list lays it out.
        list.setSelection(list.count - 1)
        TestHost.settle()
        // AbsListView keeps its scroll listener in this private field, and reading it reaches the
        // listener the page set.
        val listener = AbsListView::class.java.getDeclaredField("mOnScrollListener").apply { isAccessible = true }
        (listener.get(list) as AbsListView.OnScrollListener).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        TestHost.settle()
    }

    /**
     * Searches depth-first and returns the first WebView under view, or null.
     */
    private fun findWeb(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWeb(view.getChildAt(it)) }
        else -> null
    }
}
