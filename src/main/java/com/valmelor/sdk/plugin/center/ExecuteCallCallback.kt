/*
 * Handles the result of either password-change call that AlterPasswordFrag enqueues. Cancelled
 * calls are ignored. Otherwise the submit button's loading state is hidden, and the user sees
 * either an error toast or, for code 0, a success message. On success it clears firstAlterPwd,
 * deletes the stored password and login records on the disk-I/O executor, and only then restarts
 * the app through the fragment.
 */
package com.valmelor.sdk.plugin.center

import com.valmelor.sdk.bean.BaseResponse
import com.valmelor.sdk.internal.data.KYSDKRepository
import com.valmelor.sdk.plugin.PluginCache
import com.valmelor.sdk.plugin.PluginExecutors
import com.valmelor.sdk.plugin.ctx
import com.valmelor.sdk.plugin.firstAlterPwd
import com.valmelor.sdk.plugin.ext.toast
import com.valmelor.sdk.plugin.widget.LoadingButton

import java.net.SocketTimeoutException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExecuteCallCallback(private val frag: AlterPasswordFrag) : Callback<BaseResponse<Any>> {

    override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
        if (call.isCanceled)
            return
        frag.requireView().findViewById<LoadingButton>(R.id.pc_submit).hideLoading()
        if (response.isSuccessful) {
            val result = response.body()
            if (result == null) {
                ctx.toast("网络连接失败，请稍后重试。")
                return
            }
            if (result.code != 0) {
                ctx.toast(result.errorMsg)
                return
            }
            frag.toast("密码修改成功，游戏将重新启动。")
            firstAlterPwd = false
            PluginExecutors.runOnDiskIo {
                //敏感的用户密码，本地也删除
                val userProfile = PluginCache.getInstance().userProfile
                // A null profile passes a null username to deleteLoggedUserPwd.
                KYSDKRepository.deleteLoggedUserPwd(userProfile?.username)
                //删除最近的所有登录的帐号
                KYSDKRepository.deleteAllLoginRecord()
                // The restart is posted only after both deletions finish, so the process is not
                // killed before they complete.
                PluginExecutors.runOnUiThread {
                    frag.restartApp()
                }
            }
        } else {
            ctx.toast("服务器不稳定，请稍后重试。")
        }
    }

    override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
        t.printStackTrace()
        if (call.isCanceled)
            return
        frag.requireView().findViewById<LoadingButton>(R.id.pc_submit).hideLoading()
        if (t is SocketTimeoutException) {
            ctx.toast("网络连接超时，请稍后重试。")
        } else {
            ctx.toast("网络连接失败，请稍后重试。")
        }
    }
}
