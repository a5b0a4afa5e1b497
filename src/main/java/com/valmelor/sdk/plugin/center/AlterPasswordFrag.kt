/*
 * Lets the user change their password in one of two modes, chosen once in onViewCreated from the
 * cached user profile. In the mobile mode the user requests an SMS code and resets the password by
 * phone number. In the normal mode the user sends the old and new passwords, and the old-password
 * field is hidden while firstAlterPwd is set. The submit button goes through alterPwd to the
 * mode's validator, which builds a Retrofit call, passes it to manageCall and enqueues it with an
 * ExecuteCallCallback that reports back to this fragment. After a successful change the fragment's
 * restartApp schedules a relaunch and ends the process.
 */
package com.valmelor.sdk.plugin.center

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.valmelor.sdk.KYInnerApi
import com.valmelor.sdk.bean.BaseResponse
import com.valmelor.sdk.plugin.PluginCache
import com.valmelor.sdk.plugin.ctx
import com.valmelor.sdk.plugin.firstAlterPwd
import com.valmelor.sdk.plugin.validateMobile
import com.valmelor.sdk.plugin.api.PluginApi
import com.valmelor.sdk.plugin.ext.toast
import com.valmelor.sdk.plugin.widget.LoadingButton

import java.net.SocketTimeoutException

import retrofit2.Call
import retrofit2.Response

class AlterPasswordFrag : BaseCenterFrag() {
    /**
     * The running SMS resend countdown, if any; it is kept so onDestroyView can cancel it.
     */
    private var mCountDown: CountDownTimer? = null
    /**
     * Holds SCENE_NORMAL or SCENE_MOBILE; onViewCreated sets it before any click is possible, and
     * only alterPwd reads it.
     */
    private var mAlterPwdScene = SCENE_NORMAL

    companion object {
        private const val SCENE_NORMAL = 1
        private const val SCENE_MOBILE = 2

        fun newInstance() =
            AlterPasswordFrag()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.plugin_frag_alter_pwd, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<LoadingButton>(R.id.pc_submit).setLabel(R.string.plugin_abc_submit)
        requireView().findViewById<LoadingButton>(R.id.pc_submit).setOnClickListener {
            alterPwd()
        }
        requireView().findViewById<TextView>(R.id.smsCode).setOnClickListener {
            getSmsCode()
        }
        val userProfile = PluginCache.getInstance().userProfile
        //手机绑定场景下的修改密码
        if (userProfile != null && !TextUtils.isEmpty(userProfile.mobile)) {
            mAlterPwdScene = SCENE_MOBILE
            requireView().findViewById<LinearLayout>(R.id.mobileAlterPwd).visibility =
                View.VISIBLE
            requireView().findViewById<EditText>(R.id.mobileEdit).setText(userProfile.mobile)
        } else {
            mAlterPwdScene = SCENE_NORMAL
            requireView().findViewById<LinearLayout>(R.id.normalAlterPwd).visibility =
                View.VISIBLE
            //首次修改密码
            if (firstAlterPwd) {
                // This matches normalAlterPwd, which skips the empty-old-password check and sends
                // only the new password when firstAlterPwd is true.
                requireView().findViewById<EditText>(R.id.oldPwdEdit).visibility = View.GONE
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        centerHost.setCenterTitle(R.string.plugin_center_alter_pwd)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this, a later onTick or onFinish would call requireView after the view is gone,
        // and that throws IllegalStateException.
        mCountDown?.cancel()
    }

    private fun getSmsCode() {
        val mobile = requireView().findViewById<EditText>(R.id.mobileEdit).text.toString().trim()
        if (validateMobile(requireActivity(), mobile)) {
            centerHost.showLoadIndicator()
            // The call goes to manageCall before it is enqueued, so the response handlers below
            // check isCanceled first.
            PluginApi.service().smsCode(mobile, "notice").also { manageCall(it) }
                .enqueue(object : retrofit2.Callback<BaseResponse<Any>> {
                    override fun onResponse(
                        call: Call<BaseResponse<Any>>,
                        response: Response<BaseResponse<Any>>
                    ) {
                        // A cancelled call returns before touching the loading indicator or
                        // showing any toast.
                        if (call.isCanceled)
                            return
                        centerHost.dismissLoadIndicator()
                        if (response.isSuccessful) {
                            val result = response.body()
                            // An HTTP success with no body is reported like a network failure, and
                            // a non-zero code shows the server's errorMsg; only code 0 shows the
                            // tip and starts the countdown.
                            if (result == null) {
                                ctx.toast("网络连接失败，请稍后重试。")
                                return
                            }
                            if (result.code != 0) {
                                ctx.toast(result.errorMsg)
                                return
                            }
                            toast(R.string.plugin_center_sms_tip)
                            //开始倒计时
                            startCountDown()
                        } else {
                            ctx.toast("服务器不稳定，请稍后重试。")
                        }
                    }

                    override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                        // The stack trace is printed even for cancelled calls, because the cancel
                        // check comes after it.
                        t.printStackTrace()
                        if (call.isCanceled)
                            return
                        centerHost.dismissLoadIndicator()
                        if (t is SocketTimeoutException) {
                            ctx.toast("网络连接超时，请稍后重试。")
                        } else {
                            ctx.toast("网络连接失败，请稍后重试。")
                        }
                    }
                })
        }
    }

    private fun startCountDown() {
        // The countdown runs 60 seconds with 1-second ticks; for example, millisUntilFinished = 59
        // 400 becomes 59 by integer division, so the button shows 59 followed by the suffix.
        mCountDown = object : CountDownTimer(60_000L, 1000L) {
            override fun onFinish() {
                // onFinish restores the original label and re-enables the button, undoing the lock
                // set in startCountDown.
                requireView().findViewById<TextView>(R.id.smsCode)
                    .setText(R.string.plugin_center_hint_get_sms_code)
                requireView().findViewById<TextView>(R.id.smsCode).isEnabled = true
            }

            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                requireView().findViewById<TextView>(R.id.smsCode)
                    .text = (millisUntilFinished / 1000).toString() + "s后获取"
            }
        }
        mCountDown!!.start()
        // The button is disabled right after the timer starts, so a second tap cannot request
        // another code until onFinish runs.
        requireView().findViewById<TextView>(R.id.smsCode).isEnabled = false
    }

    private fun alterPwd() {
        if (mAlterPwdScene == SCENE_NORMAL) {
            normalAlterPwd()
        } else {
            mobileAlterPwd()
        }
    }

    private fun normalAlterPwd() {
        val oldPwd = requireView().findViewById<EditText>(R.id.oldPwdEdit).text.toString().trim()
        val newPwd = requireView().findViewById<EditText>(R.id.newPwdEdit).text.toString().trim()
        val confirmPwd =
            requireView().findViewById<EditText>(R.id.confirmPwdEdit).text.toString().trim()
        // The checks run in order and only the first failure is shown; for example, new "abc" with
        // confirm "abc" stops at the length check. An empty old password blocks only when this is
        // not the first change.
        when {
            TextUtils.isEmpty(oldPwd) && firstAlterPwd.not() -> {
                toast("旧密码不能为空")
            }
            TextUtils.isEmpty(newPwd) -> {
                toast("新密码不能为空")
            }
            newPwd.length < 6 -> {
                toast("新密码不得小于6位")
            }
            TextUtils.isEmpty(confirmPwd) -> {
                toast("请确认新密码")
            }
            confirmPwd != newPwd -> {
                toast("两次新密码输入不一致")
            }
            else -> {
                requireView().findViewById<LoadingButton>(R.id.pc_submit).showLoading()
                // The first change sends only the new password; later changes also send the old
                // one.
                val call = if (firstAlterPwd) {
                    PluginApi.service().firstAlterPwd(newPwd)
                } else {
                    PluginApi.service().alterPwd(oldPwd, newPwd)
                }
                manageCall(call)
                executeCall(call)
            }
        }
    }

    private fun mobileAlterPwd() {
        val mobile =
            requireView().findViewById<EditText>(R.id.mobileEdit).text.toString().trim()
        val newPwd =
            requireView().findViewById<EditText>(R.id.newPwdEditForMobile).text.toString().trim()
        val smsCode = requireView().findViewById<EditText>(R.id.smsCodeEdit).text.toString().trim()
        // Only the new password's emptiness and its 6-character minimum are checked here; the
        // mobile number and SMS code are sent exactly as typed, after trimming.
        when {
            TextUtils.isEmpty(newPwd) -> {
                toast("新密码不能为空")
            }
            newPwd.length < 6 -> {
                toast("新密码不得小于6位")
            }
            else -> {
                requireView().findViewById<LoadingButton>(R.id.pc_submit).showLoading()
                val call = PluginApi.service().findBackPassword(mobile, newPwd, smsCode)
                manageCall(call)
                executeCall(call)
            }
        }
    }

    private fun executeCall(call: Call<BaseResponse<Any>>) {
        // The callback keeps a reference to this fragment, so that it can hide the button's
        // loading state and call restartApp.
        call.enqueue(
            ExecuteCallCallback(
                this
            )
        )
    }

    //强制重启游戏
    internal fun restartApp() {
        val mStartActivity =
            requireActivity().baseContext.packageManager.getLaunchIntentForPackage(
                requireActivity().baseContext.packageName
            )
        val mPendingIntentId = 0
        // FLAG_ONE_SHOT makes the PendingIntent usable only once, and request code 0 identifies
        // it.
        val mPendingIntent = PendingIntent.getActivity(
            requireActivity().applicationContext,
            mPendingIntentId,
            mStartActivity,
            PendingIntent.FLAG_ONE_SHOT
        )
        val mgr = requireActivity().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The RTC alarm fires about 2 seconds later; it is held by the system, so it still
        // launches the app after System.exit ends this process.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, mPendingIntent)
        requireActivity().finish()
        KYInnerApi.getInstance().gameActivity?.finish()
        // Both this activity and the game activity are finished first, then the process is killed,
        // leaving the scheduled alarm to start a fresh instance.
        System.exit(0)
    }
}
