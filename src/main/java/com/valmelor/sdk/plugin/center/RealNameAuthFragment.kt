/*
 * Collects a real name and an ID number, checks them locally, and submits them to one of two
 * authentication endpoints, chosen by PluginHostCompat.useOfficialRealnameAuthApi. The submit
 * button's click listener starts doRealnameAuth, which puts the button into its loading state and
 * enqueues the call. Any callback that is not cancelled hides the loading state again. A
 * successful response goes to the plain or the official handler, chosen by the same flag. On
 * approval, realnameAuthSuccess updates the cached profile, notifies the host and may open the
 * gifts screen.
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
import com.valmelor.sdk.plugin.base.PluginHostCompat
import com.valmelor.sdk.plugin.base.hasAuthenticationGift
import com.valmelor.sdk.plugin.base.internal.RealnameAuthResult
import com.valmelor.sdk.plugin.base.isIDCard18
import com.valmelor.sdk.plugin.base.ktx.requireActivity
import com.valmelor.sdk.plugin.base.ktx.requireContext
import com.valmelor.sdk.plugin.base.ktx.toast
import com.valmelor.sdk.plugin.base.startGiftsActivity
import com.valmelor.sdk.plugin.base.submitRealnameAuthButtonText
import com.valmelor.sdk.plugin.base.widget.LoadingButton
import com.valmelor.sdk.plugin.center.internal.API
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RealNameAuthFragment : BaseCenterFragment() {

    companion object {
        fun newInstance() = RealNameAuthFragment()
    }

    /**
     * The three views are bound in onViewCreated and must not be used before it runs.
     */
    private lateinit var mRealNameEdit: EditText
    private lateinit var mIdNumberEdit: EditText
    private lateinit var mSubmitBtn: LoadingButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_realname_auth, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mRealNameEdit = view.findViewById(R.id.edit_realname)
        mIdNumberEdit = view.findViewById(R.id.edit_id)
        mSubmitBtn = view.findViewById(R.id.abc_submit)
        mSubmitBtn.setText(submitRealnameAuthButtonText)
        mSubmitBtn.setOnClickListener { doRealnameAuth() }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        hostImpl.setCenterTitle(R.string.title_realname_auth)
    }

    /**
     * Checks run in order (empty name, empty ID, then isIDCard18) and stop at the first failure
     * with its own hint toast, so nothing is sent.
     */
    private fun doRealnameAuth() {
        // Input is trimmed, so a name made only of spaces counts as empty.
        val realname = mRealNameEdit.text.toString().trim()
        val idNumber = mIdNumberEdit.text.toString().trim()
        if (realname.isEmpty()) {
            toast(R.string.input_hint_realname)
            return
        }
        if (idNumber.isEmpty()) {
            toast(R.string.input_hint_id_number)
            return
        }
        if (!idNumber.isIDCard18()) {
            toast(R.string.input_hint_valid_id_number)
            return
        }

        mSubmitBtn.showLoading()
        superviseCall(
            if (PluginHostCompat.useOfficialRealnameAuthApi) {
                API.officialAuthentication(realname, idNumber)
            } else {
                API.authentication(realname, idNumber)
            }
        ).enqueue(object : Callback<ApiResponse<RealnameAuthResult>> {
            override fun onFailure(call: Call<ApiResponse<RealnameAuthResult>>, t: Throwable) {
                t.printStackTrace()
                // A cancelled call returns before touching any view, so the button stays in its
                // loading state.
                if (call.isCanceled) {
                    return
                }

                mSubmitBtn.hideLoading()

                // A socket timeout gets its own message, and any other failure shows the generic
                // connection-failure text.
                val msg = if (t is SocketTimeoutException) {
                    ApiResult.Error("网络连接超时，请稍后重试").error
                } else {
                    ApiResult.Error("网络连接失败，请稍后重试").error
                }

                requireContext().toast(msg)
            }

            override fun onResponse(call: Call<ApiResponse<RealnameAuthResult>>, response: Response<ApiResponse<RealnameAuthResult>>) {
                if (call.isCanceled) {
                    return
                }

                mSubmitBtn.hideLoading()
                // An HTTP failure, an empty body and a non-zero business code are each shown as a
                // toast and stop here, so only code 0 goes on.
                if (!response.isSuccessful) {
                    requireContext().toast(ApiResult.Error("服务器不稳定，请稍后重试").error)
                    return
                }

                val resp = response.body()
                if (resp == null) {
                    requireContext().toast(ApiResult.Error("网络连接失败，请稍后重试").error)
                    return
                }

                if (resp.code != 0) {
                    requireContext().toast(ApiResult.Error(resp.message, resp.code).error)
                    return
                }

                // Missing data yields Nil, which is neither reported nor handled
                val data = resp.data
                val authResult = if (data == null) ApiResult.Nil else ApiResult.Success(data)
                val context = requireContext()
                if (authResult is ApiResult.Error) {
                    context.toast(authResult.error)
                } else if (authResult is ApiResult.Success) {
                    val realnameAuthResult = authResult.data
                    if (PluginHostCompat.useOfficialRealnameAuthApi) {
                        handleOfficialRealnameAuthResult(realnameAuthResult)
                    } else {
                        handleRealnameAuthResult(realnameAuthResult)
                    }
                }
            }
        })
    }

    /**
     * The plain endpoint's result is taken as approved without reading its state. When a gift
     * exists, the activity is finished, because realnameAuthSuccess has already started the gifts
     * screen; otherwise a back press leaves the fragment.
     */
    private fun handleRealnameAuthResult(realnameAuthResult: RealnameAuthResult) {
        realnameAuthSuccess(realnameAuthResult)
        if (hasAuthenticationGift()) {
            requireActivity().finish()
        } else {
            requireActivity().onBackPressed()
        }
    }

    private fun handleOfficialRealnameAuthResult(realnameAuthResult: RealnameAuthResult) {
        // Only state 0 records approval. State 1 marks the cached profile as pending and goes
        // back, and any other value only shows a toast, which leaves the form open for another
        // attempt.
        when (realnameAuthResult.state) {
            0 -> {
                //认证成功
                realnameAuthSuccess(realnameAuthResult)
                if (hasAuthenticationGift()) {
                    requireActivity().finish()
                } else {
                    requireActivity().onBackPressed()
                }
            }
            1 -> {
                //待审核
                PluginCache.getUserProfileOrNull()?.realnameAuthState = 1
                toast("提交成功")
                requireActivity().onBackPressed()
            }
            else -> {
                //认证失败
                toast("认证失败")
            }
        }
    }

    /**
     * Sets the cached profile to authenticated, with state 0 and the returned age. If no profile
     * is cached, that update is skipped, but the host is still notified. When a gift is available,
     * the floater is refreshed and the gifts activity is started.
     */
    private fun realnameAuthSuccess(realnameAuthResult: RealnameAuthResult) {
        toast("认证成功")
        PluginCache.getUserProfileOrNull()?.also {
            it.realnameAuth = true
            it.realnameAuthState = 0
            it.age = realnameAuthResult.age
        }
        PluginHostCompat.onRealnameAuthSuccess(realnameAuthResult.age, false)
        if (hasAuthenticationGift()) {
            PluginHostCompat.updateFloater()
            startGiftsActivity(requireActivity())
        }
    }

}
