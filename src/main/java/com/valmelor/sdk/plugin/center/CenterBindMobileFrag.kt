/*
 * Shows a screen that either binds a mobile number to the cached user profile or replaces the
 * existing one, chosen by an integer action passed through newInstance. The action, read in
 * onCreate, decides which views show, the title, the purpose sent with the SMS code request and
 * which submit request runs. A successful code request starts a 60-second countdown that disables
 * the code button, and onDestroy cancels it. Each network call is handed to manageCall before it
 * is enqueued, and its callbacks ignore cancelled calls. On a zero response code, the cached
 * profile's mobile is updated and the screen goes back.
 */
package com.valmelor.sdk.plugin.center

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.valmelor.sdk.bean.BaseResponse
import com.valmelor.sdk.plugin.PluginCache
import com.valmelor.sdk.plugin.api.PluginApi
import com.valmelor.sdk.plugin.ctx
import com.valmelor.sdk.plugin.ext.toast
import com.valmelor.sdk.plugin.validateSMSCode
import com.valmelor.sdk.plugin.widget.LoadingButton
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CenterBindMobileFrag : BaseCenterFrag() {

    companion object {
        private const val KEY_ACTION = "ACTION"

        /**
         * Stores the action in the arguments bundle so onCreate can read it back; 1 selects
         * binding and any other value takes the altering path for submit and title.
         */
        fun newInstance(action: Int) = CenterBindMobileFrag().apply {
            arguments = Bundle().apply {
                putInt(KEY_ACTION, action)
            }
        }
    }

    /**
     * Holds the mode: 1 binds a new number and any other value alters the existing one; it stays 1
     * when there are no arguments.
     */
    private var mAction = 1

    /**
     * Kept so onDestroy can cancel a running countdown; replaced on each successful code request.
     */
    private var mCountDown: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A bundle present without the key yields 0 from getInt, not the fallback 1, so submit and
        // title take the altering path while the old-number field stays hidden.
        mAction = arguments?.getInt(KEY_ACTION) ?: 1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.plugin_frag_center_bind_mobile, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The old-number field is shown and filled from the cached profile only for action 2; in
        // altering mode getSmsCode reads its text as the destination.
        this.view!!.findViewById<TextView>(R.id.oldMobile).visibility = if (mAction == 2) View.VISIBLE else View.GONE
        if (mAction == 2) this.view!!.findViewById<TextView>(R.id.oldMobile).text =
                PluginCache.getInstance().userProfile?.mobile
        this.view!!.findViewById<TextView>(R.id.smsCode).setOnClickListener {
            getSmsCode()
        }
        this.view!!.findViewById<LoadingButton>(R.id.pc_submit)
                .setLabel(R.string.plugin_abc_submit)
        this.view!!.findViewById<LoadingButton>(R.id.pc_submit).setOnClickListener {
            if (mAction == 1) {
                bindMobile()
            } else {
                alterMobile()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Action 1 gets the bind title; every other value gets the alter title.
        centerHost.setCenterTitle(
                if (mAction == 1) R.string.plugin_title_bind_mobile else R.string.plugin_center_alter_mobile_num)
    }

    override fun onDestroy() {
        // Cancelling stops further onTick and onFinish calls, which dereference view with !!.
        mCountDown?.cancel()
        super.onDestroy()
    }

    /**
     * 获取短信验证码
     */
    private fun getSmsCode() {
        // In altering mode the code goes to the old number shown on screen, not to the typed new
        // one, and the purpose sent is "notice" instead of "bind".
        val mobile: String = if (mAction == 1) {
            view!!.findViewById<EditText>(R.id.mobileEdit).text.toString().trim()
        } else {
            view!!.findViewById<TextView>(R.id.oldMobile).text.toString().trim()
        }
        if (mobile.isEmpty()) {
            toast("请输入手机号")
            return
        }
        centerHost.showLoadIndicator()
        // manageCall receives the call before it is enqueued, and the callbacks below check
        // isCanceled first.
        PluginApi.service().smsCode(mobile, if (mAction == 1) "bind" else "notice").also { manageCall(it) }.enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                // A cancelled call returns before dismissing the indicator or showing any message.
                if (call.isCanceled) {
                    return
                }
                centerHost.dismissLoadIndicator()
                // A non-2xx status gives the server message; a 2xx with no body is treated like a
                // connection failure, and a non-zero code shows the server's errorMsg.
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body == null) {
                        ctx.toast("网络连接失败，请稍后重试。")
                        return
                    }
                    if (body.code != 0) {
                        ctx.toast(body.errorMsg)
                        return
                    }
                    // The payload is not used; only a zero code counts as success.
                    // 发送验证成功
                    toast(R.string.plugin_center_sms_tip)
                    startCountDown()
                } else {
                    ctx.toast("服务器不稳定，请稍后重试。")
                }
            }

            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                t.printStackTrace()
                if (call.isCanceled) {
                    return
                }
                centerHost.dismissLoadIndicator()
                // Timeouts get their own message; any other throwable gets the generic connection
                // message.
                if (t is SocketTimeoutException) {
                    ctx.toast("网络连接超时，请稍后重试。")
                } else {
                    ctx.toast("网络连接失败，请稍后重试。")
                }
            }

        })
    }

    private fun startCountDown() {
        // Counts down 60 000 ms in 1 000 ms ticks; the label shows whole seconds by integer
        // division, so 42 500 ms left shows 42s.
        mCountDown = object : CountDownTimer(60 * 1000, 1000) {
            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                view!!.findViewById<TextView>(R.id.smsCode).text = "${millisUntilFinished / 1000}s后获取"
            }

            override fun onFinish() {
                view!!.findViewById<TextView>(R.id.smsCode).setText(R.string.plugin_center_hint_get_sms_code)
                view!!.findViewById<TextView>(R.id.smsCode).isEnabled = true
            }

        }
        mCountDown?.start()
        // Stays disabled until onFinish restores the label and re-enables it, so no second code
        // can be requested during the countdown.
        view!!.findViewById<TextView>(R.id.smsCode).isEnabled = false
    }

    /**
     * 绑定手机
     */
    private fun bindMobile() {
        val mobile = view!!.findViewById<EditText>(R.id.mobileEdit).text.toString().trim()
        val smsCode = view!!.findViewById<EditText>(R.id.smsCodeEdit).text.toString().trim()
        // Only emptiness of the number is checked here; the code itself goes to validateSMSCode,
        // and a false result stops the submit.
        if (mobile.isEmpty()) {
            toast("请输入手机号")
            return
        }
        if (!activity!!.validateSMSCode(smsCode)) {
            return
        }
        // Each non-cancelled callback path clears the button's loading state before it handles the
        // result.
        view!!.findViewById<LoadingButton>(R.id.pc_submit).showLoading()
        PluginApi.service().bindMobile(mobile, smsCode).also { manageCall(it) }.enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                if (call.isCanceled) {
                    return
                }
                view!!.findViewById<LoadingButton>(R.id.pc_submit).hideLoading()
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body == null) {
                        ctx.toast("网络连接失败，请稍后重试。")
                        return
                    }
                    if (body.code != 0) {
                        ctx.toast(body.errorMsg)
                        return
                    }
                    // 绑定手机成功
                    PluginCache.getInstance().userProfile?.mobile = mobile
                    centerHost.refreshAmount(true)
                    toast("绑定手机成功")
                    // Leaves the screen once the binding succeeds.
                    activity!!.onBackPressed()
                } else {
                    ctx.toast("服务器不稳定，请稍后重试。")
                }
            }

            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                t.printStackTrace()
                if (call.isCanceled) {
                    return
                }
                view!!.findViewById<LoadingButton>(R.id.pc_submit).hideLoading()
                if (t is SocketTimeoutException) {
                    ctx.toast("网络连接超时，请稍后重试。")
                } else {
                    ctx.toast("网络连接失败，请稍后重试。")
                }
            }
        })
    }

    /**
     * 修改手机
     */
    private fun alterMobile() {
        // Altering needs the cached profile because the old number is taken from it rather than
        // from the on-screen field.
        val userProfile = PluginCache.getInstance().userProfile
        if (userProfile == null) {
            toast("未知错误，请重新登录")
            return
        }
        val oldMobile = userProfile.mobile
        val mobile = view!!.findViewById<EditText>(R.id.mobileEdit).text.toString().trim()
        val smsCode = view!!.findViewById<EditText>(R.id.smsCodeEdit).text.toString().trim()
        // If either number is empty, the submit stops here with the same prompt.
        if (oldMobile.isEmpty() || mobile.isEmpty()) {
            toast("请输入手机号")
            return
        }
        if (!activity!!.validateSMSCode(smsCode)) {
            return
        }
        view!!.findViewById<LoadingButton>(R.id.pc_submit).showLoading()
        PluginApi.service().alterMobile(oldMobile, mobile, smsCode).also { manageCall(it) }.enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                if (call.isCanceled) {
                    return
                }
                view!!.findViewById<LoadingButton>(R.id.pc_submit).hideLoading()
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body == null) {
                        ctx.toast("网络连接失败，请稍后重试。")
                        return
                    }
                    if (body.code != 0) {
                        ctx.toast(body.errorMsg)
                        return
                    }
                    // 修改手机成功
                    PluginCache.getInstance().userProfile?.mobile = mobile
                    toast("修改手机成功")
                    activity!!.onBackPressed()
                } else {
                    ctx.toast("服务器不稳定，请稍后重试。")
                }
            }

            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                t.printStackTrace()
                if (call.isCanceled) {
                    return
                }
                view!!.findViewById<LoadingButton>(R.id.pc_submit).hideLoading()
                if (t is SocketTimeoutException) {
                    ctx.toast("网络连接超时，请稍后重试。")
                } else {
                    ctx.toast("网络连接失败，请稍后重试。")
                }
            }
        })
    }
}
