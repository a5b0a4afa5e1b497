/*
 * Robolectric tests that drive UserCenterActivity through the account-security screens as a user
 * would. They tap views by their text, type into fields and read toasts, then check both
 * AccountServer.state and PluginCache.userProfile. Codes are read back from state.smsCodes, so no
 * test depends on how the server makes them. The password test blocks System.exit so that the
 * restart can be observed without ending the test JVM.
 */
package com.valmelor.sdk.plugin.center

import android.app.Activity
import android.app.AlarmManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.valmelor.sdk.plugin.base.PluginCache
import com.valmelor.sdk.plugin.base.PluginHostCompat
import com.valmelor.sdk.plugin.base.data.AccountRepository
import com.valmelor.sdk.plugin.ext.replaceFrag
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
import java.security.Permission

/** From the user center's "账号安全" page: bind/change mobile, password, real name, and their checks. */
@RunWith(RobolectricTestRunner::class)
class AccountSecurityTest {
    private lateinit var center: UserCenterActivity
    /**
     * A getter, so each read reaches the current AccountServer.state.
     */
    private val state get() = AccountServer.state

    @Before
    fun setUp() = TestHost.login()

    @Test
    fun mobileIsBoundWithTheServersSmsCode() {
        noMobile()
        openSecurity()
        assertTrue(TestHost.texts(center).containsAll(listOf("绑定手机", "去绑定")))
        tap("去绑定")
        assertEquals("绑定手机", title())
        type(R.id.mobileEdit, "13912345678")
        tap("获取验证码")
        assertEquals("验证码已发送，请注意查收", ShadowToast.getTextOfLatestToast())
        // sent drops the identity keys, so only the fields of this request are compared.
        assertEquals(mapOf("mobile" to "13912345678", "type" to "bind"), sent("Auth/sendmsg"))
        assertFalse(center.findViewById<View>(R.id.smsCode).isEnabled)
        type(R.id.smsCodeEdit, state.smsCodes.getValue("13912345678"))
        tap("提交")
        assertEquals("绑定手机成功", ShadowToast.getTextOfLatestToast())
        assertEquals("13912345678", state.mobile)
        assertEquals("13912345678", PluginCache.userProfile.mobile)
        // The bound number shows masked, keeping the first three and last four digits: 13912345678
        // becomes 139****5678.
        assertTrue(TestHost.texts(center).containsAll(listOf("更换手机", "139****5678")))
    }

    @Test
    fun mobileIsChangedWithTheCodeSentToTheOldNumber() {
        openSecurity()
        assertTrue(TestHost.texts(center).containsAll(listOf("更换手机", "138****8000")))
        tap("138****8000")
        assertEquals("更换手机", title())
        assertEquals("13800138000", center.findViewById<TextView>(R.id.oldMobile).text.toString())
        tap("获取验证码")
        // The code goes to the old number with type notice; the new number is typed only
        // afterwards.
        assertEquals(mapOf("mobile" to "13800138000", "type" to "notice"), sent("Auth/sendmsg"))
        type(R.id.mobileEdit, "13712345678")
        type(R.id.smsCodeEdit, state.smsCodes.getValue("13800138000"))
        tap("提交")
        assertEquals("修改手机成功", ShadowToast.getTextOfLatestToast())
        assertEquals("13712345678", state.mobile)
        assertEquals("13712345678", PluginCache.userProfile.mobile)
        assertTrue(TestHost.texts(center).contains("137****5678"))
    }

    @Test
    fun passwordIsChangedThenTheGameRestarts() {
        noMobile()
        // A plain activity plays the game. A launcher component with a MAIN/LAUNCHER filter is
        // registered so that a restart can resolve a launch intent for its package.
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        PluginHostCompat.mainActivity = game
        val launcher = ComponentName(game.packageName, "GameActivity")
        shadowOf(game.packageManager).run {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // Seeds a saved password and a login record for the user so the test can see both removed
        // after the change.
        val repository = AccountRepository.getInstance().apply {
            accounts.clear(); loginRecords.clear()
            accounts.add(AccountRepository.Account(state.userId, state.username, "abc123", null))
            loginRecords.add(state.userId)
        }
        openSecurity()
        tap("修改密码")
        type(R.id.oldPwdEdit, "abc123")
        type(R.id.newPwdEdit, "654321")
        type(R.id.confirmPwdEdit, "654321")
        val exit = exitBlocked { tap("提交") }
        assertEquals("密码修改成功，游戏将重新启动。", ShadowToast.getTextOfLatestToast())
        assertEquals("654321", state.password)
        // The saved account stays but loses its password, and the login record is gone.
        assertNull(repository.accounts.single().password)
        assertTrue(repository.loginRecords.isEmpty())
        assertEquals("exit(0)", exit)
        // Both the center and the game activity finish, and the alarm scheduled for the restart
        // points at the registered launcher.
        assertTrue(center.isFinishing)
        assertTrue(game.isFinishing)
        val alarms = shadowOf(game.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        assertEquals(launcher, shadowOf(alarms.nextScheduledAlarm!!.operation).savedIntent.component)
    }

    @Test
    fun realNameIsVerified() {
        openSecurity()
        assertTrue(TestHost.texts(center).contains("去认证"))
        tap("去认证")
        assertEquals("实名认证", title())
        type(R.id.pc_name_edit, "张三")
        type(R.id.pc_id_edit, "11010519491231002X")
        tap("提交")
        assertEquals(0, state.authState)
        assertEquals("张三", state.realName)
        assertTrue(PluginCache.userProfile.auth)
        assertTrue(TestHost.texts(center).contains("已认证"))
        assertFalse(center.findViewById<View>(R.id.auth).isEnabled)
    }

    @Test
    fun mobileChecksAndServerMessages() {
        noMobile()
        openSecurity()
        tap("去绑定")
        tap("获取验证码")
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        // Seven digits fail the format check before any request, so the send button stays enabled.
        type(R.id.mobileEdit, "1391234")
        tap("获取验证码")
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast())
        assertTrue(center.findViewById<View>(R.id.smsCode).isEnabled)
        type(R.id.mobileEdit, "13912345678")
        tap("提交")
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast())
        tap("获取验证码")
        // Picks a code that is sure to differ from the one the server sent: 111111 if it sent
        // 000000, else 000000.
        type(R.id.smsCodeEdit, if (state.smsCodes["13912345678"] == "000000") "111111" else "000000")
        tap("提交")
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast())
        assertEquals("", PluginCache.userProfile.mobile)
        // With a code now typed, an empty number still gives the missing-number message, so the
        // number is checked before the code.
        type(R.id.mobileEdit, "")
        tap("提交")
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun passwordChecksInOrderThenTheServersMessage() {
        noMobile()
        openSecurity()
        tap("修改密码")
        // Each row fills the old, new and confirm fields and fixes the field that failed in the
        // row before, so the messages show the order the checks run in. The value 12345 is one
        // character short of six.
        val checks = listOf(
            listOf("", "", "") to "旧密码不能为空",
            listOf("abc123", "", "") to "新密码不能为空",
            listOf("abc123", "12345", "") to "新密码不得小于6位",
            listOf("abc123", "123456", "") to "请确认新密码",
            listOf("abc123", "123456", "654321") to "两次新密码输入不一致",
            listOf("wrong1", "123456", "123456") to "原密码错误"
        )
        for ((fields, message) in checks) {
            listOf(R.id.oldPwdEdit, R.id.newPwdEdit, R.id.confirmPwdEdit).zip(fields).forEach { (id, text) -> type(id, text) }
            tap("提交")
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        // No row changed the server's password, and no restart began.
        assertEquals("abc123", state.password)
        assertFalse(center.isFinishing)
    }

    @Test
    fun realNameChecksAndServerMessage() {
        openSecurity()
        tap("去认证")
        // A name of a single space counts as missing. The 16-character ID gets the format message,
        // and the last ID differs from the one accepted in realNameIsVerified only in its final
        // character.
        val checks = listOf(
            listOf(" ", "11010519491231002X") to "请输入姓名",
            listOf("张三", "") to "请输入身份证号码",
            listOf("张三", "1101051949123100") to "请输入正确的身份证号码",
            listOf("张三", "110105194912310021") to "身份证号码不正确"
        )
        for ((fields, message) in checks) {
            type(R.id.pc_name_edit, fields[0])
            type(R.id.pc_id_edit, fields[1])
            tap("提交")
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
        assertFalse(PluginCache.userProfile.auth)
        assertEquals("实名认证", title())
    }

    @Test
    fun newerMobileScreenTakesTheServersSuccess() {
        noMobile()
        openSecurity()
        // Opens the other mobile screen directly. Here newInstance(1) binds a number and
        // newInstance(2) changes it, with different view ids and a different send toast.
        center.replaceFrag(R.id.plugin_center_container, BindOrAlterMobileFragment.newInstance(1), true)
        TestHost.settle()
        type(R.id.edit_mobile, "13912345678")
        tap("获取验证码")
        assertEquals("短信发送成功，请及时查收。", ShadowToast.getTextOfLatestToast())
        assertFalse(center.findViewById<View>(R.id.get_sms_code).isEnabled)
        type(R.id.edit_sms_code, state.smsCodes.getValue("13912345678"))
        tap("提交")
        assertEquals("绑定手机成功", ShadowToast.getTextOfLatestToast())
        assertEquals("13912345678", PluginCache.userProfile.mobile)
        center.replaceFrag(R.id.plugin_center_container, BindOrAlterMobileFragment.newInstance(2), true)
        TestHost.settle()
        // The code is requested before the new number is typed, and the test reads it from the
        // bound number.
        tap("获取验证码")
        type(R.id.edit_mobile, "13712345678")
        type(R.id.edit_sms_code, state.smsCodes.getValue("13912345678"))
        tap("提交")
        assertEquals("修改手机成功", ShadowToast.getTextOfLatestToast())
        assertEquals("13712345678", PluginCache.userProfile.mobile)
    }

    @Test
    fun leavingBeforeTheServerRepliesDropsTheReply() {
        val controller = Robolectric.buildActivity(UserCenterActivity::class.java).setup()
        center = controller.get()
        TestHost.settle()
        tap("账号安全")
        tap("138****8000")
        type(R.id.mobileEdit, "13712345678")
        type(R.id.smsCodeEdit, "123456")
        // Holding AccountServer's lock keeps the server from replying until the block ends, so the
        // submit is still pending when the user goes back.
        synchronized(AccountServer) { // the server has not answered yet
            center.findViewById<View>(R.id.pc_submit).performClick()
            center.onBackPressed()
        }
        // The late reply arrives after its screen has gone; the test passes if it lands without a
        // crash and the security page is back.
        TestHost.settle()
        assertTrue(TestHost.texts(center).contains("修改密码"))
        tap("修改密码")
        // The same case again for a pending SMS send, this time with the whole activity destroyed
        // before the reply.
        synchronized(AccountServer) {
            center.findViewById<View>(R.id.smsCode).performClick()
            controller.pause().stop().destroy() // the Home key closes the center
        }
        TestHost.settle()
    }

    // ---------------------------------------------------------------- the user's moves

    /** The account has no bound mobile (server and host cache). */
    private fun noMobile() {
        state.mobile = ""
        PluginCache.userProfile.mobile = ""
    }

    private fun openSecurity() {
        center = Robolectric.buildActivity(UserCenterActivity::class.java).setup().get()
        TestHost.settle()
        tap("账号安全")
    }

    private fun title() = center.findViewById<TextView>(R.id.pluginCenterTitle).text.toString()

    /** The fields of the last request to [path], without the identity every request carries. */
    private fun sent(path: String) =
        AccountServer.requests.last { it.first == path }.second - listOf("appId", "userid", "sessionid")

    private fun tap(text: String) = TestHost.tap(center, text)

    private fun type(id: Int, text: String) = center.findViewById<EditText>(id).setText(text)

    /** Runs [block] and the main looper until the program ends the process; returns the blocked exit call. */
    private fun exitBlocked(block: () -> Unit): String {
        // NoExit is installed before block runs, since the exit may come during block or while the
        // looper runs.
        System.setSecurityManager(NoExit)
        try {
            block()
            // Runs the main looper for up to 10 seconds, well past the 1000 ms restart delay.
            val end = System.currentTimeMillis() + 10_000
            while (System.currentTimeMillis() < end) TestHost.settle(quietMillis = 50)
        } catch (e: Throwable) {
            // The SecurityException may arrive wrapped by the code that ran the task, so the cause
            // chain is searched; its message reads like exit(0).
            return generateSequence(e) { it.cause }.filterIsInstance<SecurityException>().first().message!!
        } finally {
            // Removing the manager again works because NoExit permits every permission check.
            System.setSecurityManager(null)
        }
        error("the process was not ended")
    }

    /** Lets everything but System.exit through, so the test JVM survives the restart. */
    private object NoExit : SecurityManager() {
        /**
         * Empty overrides grant every permission, including the one needed to remove this manager
         * in the finally block.
         */
        override fun checkPermission(perm: Permission) {}
        override fun checkPermission(perm: Permission, context: Any?) {}
        override fun checkExit(status: Int) = throw SecurityException("exit($status)")
    }
}
