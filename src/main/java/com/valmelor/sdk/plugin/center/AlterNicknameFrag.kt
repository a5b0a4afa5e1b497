/*
 * Lets the user change their nickname. The edit field is prefilled from the cached user profile.
 * On a button tap the trimmed input is checked and sent through PluginApi. The loading button
 * shows progress until a callback arrives. Only a response with code 0 writes the new nickname
 * into the cached profile, refreshes the host and leaves the screen. Every other outcome toasts a
 * message and keeps the user here.
 */
package com.valmelor.sdk.plugin.center

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.valmelor.sdk.bean.BaseResponse
import com.valmelor.sdk.plugin.PluginCache
import com.valmelor.sdk.plugin.api.PluginApi
import com.valmelor.sdk.plugin.ctx
import com.valmelor.sdk.plugin.ext.toast
import com.valmelor.sdk.plugin.widget.LoadingButton
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AlterNicknameFrag : BaseCenterFrag() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.plugin_frag_alter_nickname, container, false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view.findViewById<LoadingButton>(R.id.alterNickname).setLabel(R.string.plugin_abc_alter)
        this.view.findViewById<LoadingButton>(R.id.alterNickname).setOnClickListener { alterNickname() }

        val nicknameEdit = this.view.findViewById<EditText>(R.id.nicknameEdit)
        val profile = PluginCache.getInstance().getUserProfile()
        nicknameEdit.setText(profile?.getNickname())
        // Puts the cursor after the prefilled text. With no cached profile, setText(null) leaves
        // the field empty and the cursor at 0.
        nicknameEdit.setSelection(nicknameEdit.length())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        centerHost.setCenterTitle(R.string.plugin_title_alter_nickname)
    }

    private fun alterNickname() {
        // Trimming makes whitespace-only input count as empty, so "   " becomes "" and is rejected
        // before any request.
        val nickname = view.findViewById<EditText>(R.id.nicknameEdit).text.toString().trim()
        if (TextUtils.isEmpty(nickname)) {
            toast("新昵称不能为空")
            return
        }
        // Loading starts here, and every callback path except a canceled call turns it off.
        view.findViewById<LoadingButton>(R.id.alterNickname).showLoading()
        val call = PluginApi.service().alterNickname(nickname)
        // The call is passed to manageCall before it is enqueued.
        manageCall(call)
        call.enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                // A canceled call returns at once, touching no views and showing no toast.
                if (call.isCanceled) {
                    return
                }
                view.findViewById<LoadingButton>(R.id.alterNickname).hideLoading()
                // A non-2xx status, a null body and a nonzero code each end with a toast. Only
                // code 0 goes on to update state.
                if (response.isSuccessful) {
                    val responseBody = response.body()
                    if (responseBody == null) {
                        ctx.toast("网络连接失败，请稍后重试。")
                    } else {
                        if (responseBody.code != 0) {
                            ctx.toast(responseBody.errorMsg)
                        } else {
                            // The cache changes only after the server accepts the name. With no
                            // cached profile, the refresh and back navigation still happen.
                            val profile = PluginCache.getInstance().getUserProfile()
                            profile?.setNickname(nickname)
                            toast("修改昵称成功")
                            centerHost.refreshAmount(true)
                            activity.onBackPressed()
                        }
                    }
                } else {
                    ctx.toast("服务器不稳定，请稍后重试。")
                }
            }

            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                t.printStackTrace()
                if (call.isCanceled) {
                    return
                }
                view.findViewById<LoadingButton>(R.id.alterNickname).hideLoading()
                // A timeout gets its own message, and every other throwable shares the generic
                // failure message.
                if (t is SocketTimeoutException) {
                    ctx.toast("网络连接超时，请稍后重试。")
                } else {
                    ctx.toast("网络连接失败，请稍后重试。")
                }
            }
        })
    }

    companion object {
        fun newInstance(): AlterNicknameFrag {
            return AlterNicknameFrag()
        }
    }
}
