/*
 * Collects a feedback form, checks its required fields and posts it with API.feedback. The form
 * holds a problem type, a contact, a description, and role, level and server fields. The problem
 * type comes from ProblemTypesDialog through onProblemSelected, which stores a one-based number in
 * mSelectedProblemType, and zero means nothing is picked and blocks submission. doFeedback puts
 * the button into its loading state and enqueues the call. Each callback hides that state again
 * unless the call was cancelled, then turns the outcome into a toast. Only a response code of 0
 * closes the screen.
 */
package com.valmelor.sdk.plugin.center.feedback

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.valmelor.sdk.internal.http.ApiResponse
import com.valmelor.sdk.internal.http.ApiResult
import com.valmelor.sdk.plugin.base.PluginCache
import com.valmelor.sdk.plugin.base.ktx.dial
import com.valmelor.sdk.plugin.base.ktx.toast
import com.valmelor.sdk.plugin.base.ui.BaseTitleBarActivity
import com.valmelor.sdk.plugin.base.widget.LoadingButton
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.center.internal.API
import com.valmelor.sdk.util.getAppName

import java.net.SocketTimeoutException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FeedbackActivity : BaseTitleBarActivity(),
    ProblemTypesDialog.OnProblemSelectListener {

    /**
     * Stays 0 until a type is chosen, and doFeedback refuses to submit while it is 0.
     */
    private var mSelectedProblemType = 0

    private lateinit var mSelectedProblemTypeText: TextView
    private lateinit var mRoleNameEdit: EditText
    private lateinit var mRoleGradeEdit: EditText
    private lateinit var mServerNameEdit: EditText
    private lateinit var mContactEdit: EditText
    private lateinit var mProblemEdit: EditText
    private lateinit var mFeedbackBtn: LoadingButton

    companion object {

        /**
         * Starts the screen with no extras, since every value is read from the form or from
         * PluginCache.
         */
        fun starter(ctx: Context) {
            val starter = Intent(ctx, FeedbackActivity::class.java)
            ctx.startActivity(starter)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        mSelectedProblemTypeText = findViewById(R.id.selected_problem_type)
        mRoleNameEdit = findViewById(R.id.edit_role_name)
        mRoleGradeEdit = findViewById(R.id.edit_role_grade)
        mServerNameEdit = findViewById(R.id.edit_server_name)
        mContactEdit = findViewById(R.id.edit_contact)
        mProblemEdit = findViewById(R.id.edit_problem)
        mFeedbackBtn = findViewById(R.id.feedback)

        val gameName = findViewById<TextView>(R.id.game_name)
        val accountName = findViewById<TextView>(R.id.account)

        gameName.text = getAppName(this)
        // Shows the username from the profile held in PluginCache.
        accountName.text = PluginCache.getUserProfile().username

        mFeedbackBtn.text = "反馈"
        mFeedbackBtn.setOnClickListener { doFeedback() }

        findViewById<View>(R.id.show_problem_types)
            .setOnClickListener { showProblemTypes() }

        findViewById<View>(R.id.abc_back).setOnClickListener { finish() }
        findViewById<View>(R.id.call_service_phone).setOnClickListener {
            dial(this, "02700000000")
        }
    }

    override fun onProblemSelected(problem: String, pos: Int) {
        mSelectedProblemTypeText.text = problem
        // Shifted to one-based so that 0 can keep meaning no selection. Picking the first entry
        // (pos 0) stores 1.
        mSelectedProblemType = (pos + 1)
    }

    private fun showProblemTypes() {
        ProblemTypesDialog.newInstance().show(supportFragmentManager)
    }

    private fun doFeedback() {
        // Role, level and server name are only trimmed and never checked, so they may be sent as
        // empty strings.
        val role = mRoleNameEdit.text.toString().trim()
        val roleLevel = mRoleGradeEdit.text.toString().trim()
        val serverName = mServerNameEdit.text.toString().trim()
        val contact = mContactEdit.text.toString().trim()
        val problem = mProblemEdit.text.toString().trim()

        // The checks run in this order and stop at the first failure, so a single tap shows at
        // most one toast.
        if (mSelectedProblemType <= 0) {
            toast("请选择要反馈的问题类型")
            return
        }

        if (contact.isEmpty()) {
            toast("请填写联系方式")
            return
        }

        if (problem.isEmpty()) {
            toast("请填写问题描述")
            return
        }

        // The loading state lasts until one of the callbacks below calls hideLoading.
        mFeedbackBtn.showLoading()

        API.feedback(
            problemType = mSelectedProblemType, contact = contact,
            problemDesc = problem, roleName = role, roleLevel = roleLevel,
            serverName = serverName
        ).superviseCall().enqueue(object : Callback<ApiResponse<Void>> {

            override fun onFailure(call: Call<ApiResponse<Void>>, tr: Throwable) {
                tr.printStackTrace()
                // A cancelled call returns before touching the views, so the button stays in its
                // loading state.
                if (call.isCanceled) return

                mFeedbackBtn.hideLoading()
                // Timeouts get their own message, and every other failure shares the general
                // network message.
                val errorResponse =
                    if (tr is SocketTimeoutException) {
                        ApiResult.Error("网络连接超时，请稍后重试")
                    } else {
                        ApiResult.Error("网络连接失败，请稍后重试")

                    }
                toast(errorResponse.error)
            }

            override fun onResponse(
                call: Call<ApiResponse<Void>>,
                resp: Response<ApiResponse<Void>>
            ) {
                if (call.isCanceled) return

                mFeedbackBtn.hideLoading()

                // Covers HTTP statuses outside 2xx, before any body is read.
                if (!resp.isSuccessful) {
                    toast(ApiResult.Error("服务器不稳定，请稍后重试").error)
                    return
                }

                val response = resp.body()
                if (response == null) {
                    toast(ApiResult.Error("网络连接失败，请稍后重试").error)
                    return
                }

                // A non-zero code in the body is shown to the user as the server's own message.
                if (response.code != 0) {
                    toast(ApiResult.Error(response.message, code = response.code).error)
                    return
                }

                if (response.data == null) {
                    // The Void data is always null, so Nil is the success here.
                    when (val result: ApiResult<*> = ApiResult.Nil) {
                        is ApiResult.Error -> toast(result.error)
                        is ApiResult.Success, ApiResult.Nil -> {
                            // 反馈提交成功
                            toast("提交成功")
                            // After a successful submission the form closes. On every error path
                            // the activity stays open so the user can try again.
                            finish()
                        }
                    }
                } else {
                    // A non-null data field is also treated as success and closes the form.
                    when (val result: ApiResult<*> = ApiResult.Success(response.data!!)) {
                        is ApiResult.Error -> toast(result.error)
                        is ApiResult.Success -> {
                            // 反馈提交成功
                            toast("提交成功")
                            finish()
                        }
                    }
                }
            }
        })
    }
}
