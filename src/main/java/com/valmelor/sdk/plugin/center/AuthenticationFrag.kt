/*
 * Takes a name and an ID number, checks them locally, and sends them through PluginApi's
 * authentication call. A zero response code marks the cached user profile as authenticated and
 * closes the screen through the back action. Any other outcome shows a toast and leaves the form
 * open.
 */
package com.valmelor.sdk.plugin.center

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.valmelor.sdk.bean.BaseResponse
import com.valmelor.sdk.plugin.PluginCache
import com.valmelor.sdk.plugin.api.PluginApi
import com.valmelor.sdk.plugin.ctx
import com.valmelor.sdk.plugin.ext.toast
import com.valmelor.sdk.plugin.util.RegexUtils
import kotlinx.android.synthetic.main.plugin_frag_authentication.*
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AuthenticationFrag : BaseCenterFrag() {

    companion object {
        fun newInstance(): AuthenticationFrag {
            return AuthenticationFrag()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.plugin_frag_authentication, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pc_submit.setLabel("提交")
        pc_submit.setOnClickListener { doSubmit() }
    }

    /**
     * Reading centerHost needs the host activity to implement CenterHost; otherwise the lateinit
     * field in BaseCenterFrag was never set, and this access throws.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        centerHost.setCenterTitle(R.string.plugin_auth)
    }

    private fun doSubmit() {
        val name = pc_name_edit.text.toString().trim()
        val id = pc_id_edit.text.toString().trim()
        // Checks run in order, so only the first one that fails shows a toast; for example, an
        // empty name with a bad ID reports only the missing name. Both values are trimmed first,
        // so input of only spaces counts as empty.
        when {
            name.isEmpty() -> toast("请输入姓名")
            id.isEmpty() -> toast("请输入身份证号码")
            !RegexUtils.isIDCard18(id) -> toast("请输入正确的身份证号码")
            else -> {
                pc_submit.showLoading()
                val call = PluginApi.service().authentication(name, id)
                // The call goes to manageCall before it is enqueued. The isCanceled checks in both
                // callbacks make a canceled call return without touching the button or showing a
                // toast.
                manageCall(call)
                call.enqueue(object : Callback<BaseResponse<Any>> {
                    override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                        if (call.isCanceled) {
                            return
                        }
                        pc_submit.hideLoading()
                        // An HTTP success with a null body gets the same message as a connection
                        // failure, and a non-zero code shows the server's errorMsg.
                        when {
                            response.isSuccessful -> {
                                val body = response.body()
                                when {
                                    body == null -> ctx.toast("网络连接失败，请稍后重试。")
                                    body.code != 0 -> ctx.toast(body.errorMsg)
                                    else -> {
                                        // The safe call skips setting the flag when no profile is
                                        // cached, but the screen still closes.
                                        PluginCache.getInstance().userProfile?.auth = true
                                        activity.onBackPressed()
                                    }
                                }
                            }

                        else -> ctx.toast("服务器不稳定，请稍后重试。")
                        }
                    }

                    override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                        t.printStackTrace()
                        if (call.isCanceled) {
                            return
                        }
                        pc_submit.hideLoading()
                        // Only a SocketTimeoutException gets the timeout message; any other
                        // throwable gets the generic connection message.
                        when (t) {
                            is SocketTimeoutException -> ctx.toast("网络连接超时，请稍后重试。")
                            else -> ctx.toast("网络连接失败，请稍后重试。")
                        }
                    }
                })
            }
        }
    }

}
