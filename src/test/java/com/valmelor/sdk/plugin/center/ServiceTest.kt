/*
 * Covers the user center's contact-service page and the feedback and complaint forms it opens,
 * under Robolectric. The page is reached by building UserCenterActivity and tapping its label.
 * open() then takes the intent the page started and builds that activity from it, so the form sees
 * the real extras. Form input is set directly on the edit boxes, picker dialogs are found by their
 * fragment tag, and album pictures are handed back with receiveResult. Outcomes are read from
 * toasts, from whether the activity is finishing, and from AccountServer's recorded submissions
 * and request log.
 */
package com.valmelor.sdk.plugin.center

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.Uri
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.valmelor.sdk.plugin.center.complaint.ComplaintAct
import com.valmelor.sdk.plugin.center.complaint.ComplaintCapturesAdapter
import com.valmelor.sdk.plugin.center.feedback.FeedbackAct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
import java.io.File

/** Contact service, feedback, complaint with screenshots, and their input checks. */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {

    /**
     * A getter, read on each use, so it always refers to the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestHost.login()

    @Test
    fun contactServiceDialsCopiesAndOpensFeedbackAndComplaint() {
        val center = contactService()
        assertTrue(TestHost.texts(center).containsAll(listOf("联系客服", "专属客服微信：kefu_10001")))
        tap(center, "客服电话")
        // ACTION_DIAL only fills the dialer with the number; the test checks the tel: data exactly
        // as given.
        next().run { assertEquals(Intent.ACTION_DIAL, action); assertEquals("tel:01234567890", dataString) }
        tap(center, "客服QQ")
        assertEquals("mqq://im/chat?chat_type=crm&uin=123456789", next().dataString)
        tap(center, "微信公众号")
        // Without the required package installed, the row only toasts. Once the package is
        // installed, the same tap copies the account name and opens the package's launcher screen.
        assertEquals("您未安装微信", ShadowToast.getTextOfLatestToast())
        // A PackageInfo with its ApplicationInfo is registered so that the package manager can
        // report the package.
        shadowOf(center.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm"; applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" } })
        tap(center, "微信公众号")
        assertEquals("公众号已复制到剪切板", ShadowToast.getTextOfLatestToast())
        assertEquals("sample_account", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString())
        assertEquals("com.tencent.mm.ui.LauncherUI", next().component!!.className)
        tap(center, "问题反馈")
        assertEquals(FeedbackAct::class.java.name, next().component!!.className)
        tap(center, "投诉")
        assertEquals(ComplaintAct::class.java.name, next().component!!.className)
    }

    @Test
    fun feedbackIsSentAndScreenCloses() {
        val act = open("问题反馈")
        assertTrue(TestHost.texts(act).contains("player10001"))
        // Position 2 of the type list shows 游戏问题 and is sent as type 3.
        pick(act, R.id.selectProblemType, "ProblemTypesDialog", 2)
        assertEquals("游戏问题", act.findViewById<TextView>(R.id.problemText).text.toString())
        type(act, R.id.roleEdit, "剑客")
        type(act, R.id.contactEdit, "13900001111")
        type(act, R.id.problemDescEdit, "登录后闪退")
        tap(act, "反馈")
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
        assertTrue(act.isFinishing)
        val sent = AccountServer.state.feedbacks.single()
        // The server keeps each submission as a map of form fields; these four are read by the
        // keys the form sends.
        assertEquals(listOf("3", "13900001111", "登录后闪退", "剑客"), listOf(sent["type"], sent["mobile"], sent["say"], sent["rolename"]))
    }

    @Test
    fun complaintUploadsUpToThreeScreenshots() {
        val act = open("投诉")
        pick(act, R.id.selectComplaintType, "SelectComplaintTypeDialog", 1)
        assertEquals("诈骗", act.findViewById<TextView>(R.id.complaintType).text.toString())
        type(act, R.id.contactEdit, "qq 12345")
        type(act, R.id.complaintDescEdit, "对方冒充客服")
        val list = act.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals("0/3", act.findViewById<TextView>(R.id.captureSize).text.toString())
        for (n in 1..4) {
            // The last cell is the add cell, and clicking it starts the album pick.
            list.getChildAt(list.childCount - 1).performClick()
            val pickIntent = next()
            assertEquals(Intent.ACTION_PICK, pickIntent.action)
            shadowOf(act).receiveResult(pickIntent, Activity.RESULT_OK, Intent().setData(screenshot(n)))
            TestHost.settle()
            // Trace: after shot1 and shot2 the list holds two pictures. The delete removes shot1,
            // leaving one, and shots 3 and 4 bring it to three, the limit.
            if (n == 2) { // the delete mark on the first picture, now second: that picture goes
                list.getChildAt(1).findViewById<View>(R.id.pc_delete).performClick()
                TestHost.settle()
                assertEquals(listOf("shot2.png"), (list.adapter as ComplaintCapturesAdapter).items().map { it.lastPathSegment })
            }
        }
        assertEquals("3/3", act.findViewById<TextView>(R.id.captureSize).text.toString())
        assertEquals(3, list.adapter!!.itemCount) // the add cell is gone
        File(app.cacheDir, "album/shot4.png").delete() // gone from the album before sending: skipped
        tap(act, "投诉")
        // The upload can still be running when the tap's settle ends, so the test polls until the
        // complaint is recorded.
        settleUntil { AccountServer.state.complaints.isNotEmpty() }
        assertEquals("投诉成功", ShadowToast.getTextOfLatestToast())
        assertTrue(act.isFinishing)
        val sent = AccountServer.state.complaints.single()
        // photos is 2 because shot4's file was removed from disk before sending, which leaves two
        // of the three pictures; type 2 comes from position 1 of the type list.
        assertEquals(listOf("2", "qq 12345", "对方冒充客服", "2"), listOf(sent["type"], sent["contact"], sent["content"], sent["photos"]))
    }

    @Test
    fun feedbackChecksItsInputsInOrder() {
        val act = open("问题反馈")
        tap(act, "反馈")
        // An empty form fails on the first check, the problem type, before contact or description
        // are looked at.
        assertEquals("请选择要反馈的问题类型", ShadowToast.getTextOfLatestToast())
        pick(act, R.id.selectProblemType, "ProblemTypesDialog", 0)
        // Spaces alone count as no contact.
        type(act, R.id.contactEdit, "   ")
        tap(act, "反馈")
        assertEquals("请填写联系方式", ShadowToast.getTextOfLatestToast())
        type(act, R.id.contactEdit, "13900001111")
        tap(act, "反馈")
        assertEquals("请填写问题描述", ShadowToast.getTextOfLatestToast())
        // Every failed check leaves the screen open and sends nothing to the feedback endpoint.
        assertFalse(act.isFinishing)
        assertTrue(AccountServer.requests.none { it.first == "Personal/v2/myfeedbackgame" })
    }

    @Test
    fun complaintChecksItsInputsInOrder() {
        val act = open("投诉")
        tap(act, "投诉")
        assertEquals("请选择投诉类型", ShadowToast.getTextOfLatestToast())
        // Position 3 is picked only to get past the type check.
        pick(act, R.id.selectComplaintType, "SelectComplaintTypeDialog", 3)
        tap(act, "投诉")
        assertEquals("请填写联系方式", ShadowToast.getTextOfLatestToast())
        type(act, R.id.contactEdit, "13900001111")
        // A single space fails the description check just as an empty field would.
        type(act, R.id.complaintDescEdit, " ")
        tap(act, "投诉")
        assertEquals("请填写投诉描述", ShadowToast.getTextOfLatestToast())
        assertFalse(act.isFinishing)
        assertTrue(AccountServer.requests.none { it.first == "Personal/v2/suggest" })
    }

    @Test
    fun serverErrorsAreToastedAndTheFormStaysOpen() {
        val act = open("问题反馈")
        pick(act, R.id.selectProblemType, "ProblemTypesDialog", 0)
        type(act, R.id.contactEdit, "13900001111")
        type(act, R.id.problemDescEdit, "无法登录")
        // Changing the server's session id leaves the client's session stale, and the server's own
        // error message is expected as the toast.
        AccountServer.state.sessionId = "sess-expired"
        tap(act, "反馈")
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast())
        AccountServer.stop()
        // After the server error, the button accepts a second submit, which now meets a stopped
        // server and ends in the network-failure toast.
        tap(act, "反馈") // the button takes clicks again
        settleUntil { ShadowToast.getTextOfLatestToast() == "网络连接失败，请稍后重试。" }
        assertFalse(act.isFinishing)
        // Neither attempt records a feedback.
        assertTrue(AccountServer.state.feedbacks.isEmpty())
    }

    // ---------------------------------------------------------------- the user's moves

    /** The user center with its "联系客服" page open. */
    private fun contactService(): FragmentActivity {
        // Built and resumed, then settled so the start-up requests finish before the tap.
        val center = Robolectric.buildActivity(UserCenterActivity::class.java).setup().get()
        TestHost.settle()
        tap(center, "联系客服")
        return center
    }

    /** The activity a row of the contact service page starts. */
    @Suppress("UNCHECKED_CAST")
    private fun open(row: String): FragmentActivity {
        tap(contactService(), row)
        val intent = next()
        // The started component's class name is loaded so that the right activity type is built
        // with the same intent and its extras.
        val type = Class.forName(intent.component!!.className) as Class<FragmentActivity>
        // Settled so the form's own start-up work completes before the test fills it in.
        return Robolectric.buildActivity(type, intent).setup().get().also { TestHost.settle() }
    }

    /** Opens the picker dialog behind [button] and taps its item at [pos]. */
    private fun pick(act: FragmentActivity, button: Int, tag: String, pos: Int) {
        act.findViewById<View>(button).performClick()
        // The click shows the dialog through the fragment manager, which takes effect only once
        // the looper runs; the settle lets findFragmentByTag see it.
        TestHost.settle()
        val dialog = act.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
        // performItemClick needs a row view, so the adapter builds one for pos; pos also serves as
        // the row id.
        dialog.dialog.findViewById<ListView>(R.id.listView).run { performItemClick(adapter.getView(pos, null, this), pos, pos.toLong()) }
        TestHost.settle()
    }

    private fun type(act: Activity, id: Int, text: String) = act.findViewById<EditText>(id).setText(text)

    /**
     * Read from the application's shadow, where started activities are recorded. Each call takes
     * the next recorded intent, and the call fails when nothing was started.
     */
    private fun next(): Intent = shadowOf(app).nextStartedActivity ?: error("no activity started")

    /** A picture in the album, as the gallery would hand it back. */
    private fun screenshot(n: Int): Uri {
        val file = File(app.cacheDir, "album/shot$n.png")
        file.parentFile!!.mkdirs()
        // A blank 40 by 30 PNG written to the album folder in the app cache.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun settleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) TestHost.settle(quietMillis = 50)
        TestHost.settle()
        // Unlike the helper in ProfileTest, this one fails the test if the condition still does
        // not hold after the wait.
        assertTrue(done())
    }
}
