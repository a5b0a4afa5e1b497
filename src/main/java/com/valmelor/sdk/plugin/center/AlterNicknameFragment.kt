/*
 * Lets the user change their nickname: the field is prefilled from the cached profile, and the
 * button sends the trimmed text through API.alterNickname via superviseCall and enqueue. The
 * callback turns each outcome into a toast: a transport failure, an HTTP error, an empty body or a
 * nonzero code. A cancelled call shows nothing. Only success updates the cached profile and leaves
 * the screen.
 */
package com.valmelor.sdk.plugin.center

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.valmelor.sdk.internal.http.ApiResponse
import com.valmelor.sdk.internal.http.ApiResult
import com.valmelor.sdk.plugin.base.PluginCache
import com.valmelor.sdk.plugin.base.ktx.requireActivity
import com.valmelor.sdk.plugin.base.ktx.requireContext
import com.valmelor.sdk.plugin.base.ktx.toast
import com.valmelor.sdk.plugin.base.widget.LoadingButton
import com.valmelor.sdk.plugin.center.internal.API
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AlterNicknameFragment : BaseCenterFragment() {

    companion object {
        fun newInstance(): AlterNicknameFragment {
            return AlterNicknameFragment()
        }
    }

    private lateinit var mNicknameEdit: EditText
    private lateinit var mAlterBtn: LoadingButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_alter_nickname, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mNicknameEdit = view.findViewById(R.id.edit_nickname)
        // With no cached profile, setText receives null and the field starts empty.
        mNicknameEdit.setText(PluginCache.getUserProfileOrNull()?.nickname)
        // Puts the cursor after the last character; for example, a 5-character nickname gives
        // selection 5.
        mNicknameEdit.setSelection(mNicknameEdit.text.length)
        mAlterBtn = view.findViewById(R.id.alter_nickname)
        mAlterBtn.setText("修改")
        mAlterBtn.setOnClickListener {
            alterNickname()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        hostImpl.setCenterTitle(R.string.title_alter_nickname)
    }

    private fun alterNickname() {
        // Because of trimming, text made only of spaces counts as empty and is refused before any
        // request.
        val nickname = mNicknameEdit.text.toString().trim()
        if (nickname.isEmpty()) {
            toast("新昵称不能为空")
            return
        }
        // Every callback path clears this loading state except a cancelled call.
        mAlterBtn.showLoading()
        superviseCall(API.alterNickname(nickname)).enqueue(object : Callback<ApiResponse<Void>> {
            override fun onFailure(call: Call<ApiResponse<Void>>, tr: Throwable) {
                tr.printStackTrace()
                // A cancelled call returns before touching the button or showing a toast.
                if (call.isCanceled) return
                mAlterBtn.hideLoading()
                // A timeout gets its own message, and any other Throwable gets the general
                // network-failure text.
                val message = if (tr is SocketTimeoutException) "网络连接超时，请稍后重试" else "网络连接失败，请稍后重试"
                requireContext().toast(ApiResult.Error(message).error)
            }

            override fun onResponse(call: Call<ApiResponse<Void>>, resp: Response<ApiResponse<Void>>) {
                if (call.isCanceled) return
                mAlterBtn.hideLoading()
                // A non-2xx HTTP status stops here, before the body is read.
                if (!resp.isSuccessful) {
                    requireContext().toast(ApiResult.Error("服务器不稳定，请稍后重试").error)
                    return
                }
                val response = resp.body()
                // A successful status with no parsed body is reported like a network failure.
                if (response == null) {
                    requireContext().toast(ApiResult.Error("网络连接失败，请稍后重试").error)
                    return
                }
                if (response.code != 0) {
                    // A nonzero code shows the server's own message, and the code is passed along
                    // to ApiResult.Error.
                    requireContext().toast(ApiResult.Error(response.message, response.code).error)
                    return
                }
                // Code 0 is the success; the Void data is always null.
                toast("修改昵称成功")
                // The cache changes only after success, and only if a profile is cached.
                // The screen is then left as if back were pressed.
                PluginCache.getUserProfileOrNull()?.nickname = nickname
                requireActivity().onBackPressed()
            }
        })
    }

}
