/*
 * Shows the feedback form, fills in the account name and app name, and sends the report. The user
 * first picks a problem type from ProblemTypesDialog, which calls back into onProblemSelected.
 * doFeedback then checks the fields in a fixed order and enqueues the request. The callbacks hide
 * the loading state, show the outcome, and close the screen only when the request succeeds.
 */
package com.valmelor.sdk.plugin.center.feedback

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Window
import com.valmelor.sdk.bean.BaseResponse
import com.valmelor.sdk.plugin.BaseCallerAct
import com.valmelor.sdk.plugin.PluginCache
import com.valmelor.sdk.plugin.api.PluginApi
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.ctx
import com.valmelor.sdk.plugin.ext.dial
import com.valmelor.sdk.plugin.ext.setStatusBarColor
import com.valmelor.sdk.plugin.ext.toast
import com.valmelor.sdk.util.KYUtils
import java.net.SocketTimeoutException
import kotlinx.android.synthetic.main.plugin_act_feedback.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FeedbackAct : BaseCallerAct(), ProblemTypesDialog.OnProblemSelectListener {
    companion object {
        fun starter(ctx: Context) {
            val starter = Intent(ctx, FeedbackAct::class.java)
            ctx.startActivity(starter)
        }
    }

    /**
     * 0 means no type has been picked yet. doFeedback refuses to submit while it is 0 or less.
     */
    private var mSelectedProblemType = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setStatusBarColor(R.color.plugin_color_primary)
        setContentView(R.layout.plugin_act_feedback)
        // The submit button's label is set here. The same view later shows and hides the loading
        // state.
        feedback.label = "反馈"

        // 通过缓存拿到用户名
        account.text = PluginCache.getInstance().userProfile?.username ?: ""

        // 获取游戏名称
        game_name.text = KYUtils.getAppName()

        // 返回键
        back.setOnClickListener { super@FeedbackAct.onBackPressed() }

        // 选择问题类型
        selectProblemType.setOnClickListener { showProblemTypes() }

        // 联系客服
        callService.setOnClickListener {
            // 客服电话
            val tel = "01234567890"
            dial(tel)
        }
        feedback.setOnClickListener { doFeedback() }
    }

    /**
     * The dialog passes a zero-based list position, so the first item is stored as 1. This keeps
     * any real choice above the 0 sentinel.
     */
    override fun onProblemSelected(problem: String, pos: Int) { // 设置当前选中的问题类型
        problemText.text = problem
        // 问题类型从1开始
        mSelectedProblemType = pos + 1
    }

    /** 呼出问题类型选择的对话框  */
    private fun showProblemTypes() {
        ProblemTypesDialog.newInstance().show(supportFragmentManager)
    }

    /** 提交反馈  */
    private fun doFeedback() {
        // Role name, role level and server name are optional and may be sent as empty strings.
        // Only the type, contact and description are required.
        val roleName = roleEdit.text.toString().trim()
        val roleLevel = roleLevelEdit.text.toString().trim()
        val serverName = serverEdit.text.toString().trim()
        val contact = contactEdit.text.toString().trim()
        val problemDesc = problemDescEdit.text.toString().trim()
        if (mSelectedProblemType <= 0) {
            toast("请选择要反馈的问题类型")
            return
        }
        if (contact.isEmpty()) {
            toast("请填写联系方式")
            return
        }
        if (problemDesc.isEmpty()) {
            toast("请填写问题描述")
            return
        }
        // Every path through the callbacks that is not cancelled calls hideLoading, so the button
        // does not stay stuck in the loading state.
        feedback.showLoading()
        val call = PluginApi.service().feedback(
            mSelectedProblemType, contact, problemDesc, roleName, roleLevel, serverName
        )
        // The call is handed to the base activity before it is enqueued.
        manageCall(call)
        call.enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(
                call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>
            ) {
                // If the call was cancelled, the UI is left untouched.
                if (!call.isCanceled) {
                    feedback.hideLoading()
                    if (response.isSuccessful) {
                        val res = response.body()
                        // A successful HTTP response with no body is shown as the same message as
                        // a network failure.
                        if (res == null) {
                            ctx.toast("网络连接失败，请稍后重试。")
                        } else if (res.code != 0) {
                            // A code other than 0 counts as a business error, and the server's own
                            // message is shown. Only code 0 closes the screen.
                            ctx.toast(res.errorMsg)
                        } else {
                            this@FeedbackAct.toast("提交成功")
                            finish()
                        }
                    } else {
                        ctx.toast("服务器不稳定，请稍后重试。")
                    }
                }
            }

            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                t.printStackTrace()
                if (!call.isCanceled) {
                    feedback.hideLoading()
                    // A timeout gets its own message. Every other failure falls back to the
                    // generic network message.
                    if (t is SocketTimeoutException) {
                        ctx.toast("网络连接超时，请稍后重试。")
                    } else {
                        ctx.toast("网络连接失败，请稍后重试。")
                    }
                }
            }
        })
    }
}
