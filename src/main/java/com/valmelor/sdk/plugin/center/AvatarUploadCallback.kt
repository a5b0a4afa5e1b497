/*
 * Handles the result of the avatar upload request started by AlterAvatarAct. On a response with
 * code 0, it stores the new URL on the shared profile, saves it through the repository on the disk
 * IO executor, sets RESULT_OK and finishes the activity. Every other outcome dismisses the
 * indicator and shows a toast.
 */
package com.valmelor.sdk.plugin.center

import android.app.Activity
import com.valmelor.sdk.bean.BaseResponse
import com.valmelor.sdk.internal.data.KYSDKRepository
import com.valmelor.sdk.plugin.PluginExecutors
import com.valmelor.sdk.plugin.ctx
import com.valmelor.sdk.plugin.bean.NewAvatar
import com.valmelor.sdk.plugin.bean.UserProfile
import com.valmelor.sdk.plugin.ext.toast
import com.valmelor.sdk.util.Logger
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class AvatarUploadCallback(
    private val act: AlterAvatarAct,
    private val userProfile: UserProfile
) : Callback<BaseResponse<NewAvatar>> {

    override fun onResponse(
        call: Call<BaseResponse<NewAvatar>>,
        response: Response<BaseResponse<NewAvatar>>
    ) {
        // A cancelled call returns before touching the activity or its indicator.
        if (call.isCanceled) return

        act.dismissLoadIndicator()
        if (response.isSuccessful) {
            val body = response.body()

            if (body == null) {
                ctx.toast("网络连接失败，请稍后重试。")
                return
            }

            // Only code 0 counts as success; any other code shows the server's errorMsg.
            if (body.code == 0) {
                val data = body.data
                Logger.d(
                    "AlterAvatarAct",
                    "uploadAvatar: 上传头像成功！${data.url}"
                )
                // The cached profile object is changed in place, so later reads of the profile see
                // the new URL; the repository write is keyed by username and runs off the main
                // thread.
                userProfile.avatar = data.url
                PluginExecutors.runOnDiskIo {
                    KYSDKRepository.updateLoggedUserAvatar(userProfile.username, data.url)
                }

                act.setResult(Activity.RESULT_OK)
                act.finish()
            } else {
                ctx.toast(body.errorMsg)
            }
        } else {
            // Non-2xx HTTP status.
            ctx.toast("服务器不稳定，请稍后重试。")
        }
    }

    override fun onFailure(call: Call<BaseResponse<NewAvatar>>, t: Throwable) {
        t.printStackTrace()
        if (call.isCanceled) return

        act.dismissLoadIndicator()

        // A timeout gets its own message; every other failure gets the generic connection message.
        when (t) {
            is SocketTimeoutException -> {
                ctx.toast("网络连接超时，请稍后重试。")
            }

            else -> {
                ctx.toast("网络连接失败，请稍后重试。")
            }
        }
    }
}
