/*
 * A fragment either binds a mobile number to the signed-in user or replaces the bound one,
 * depending on an integer action passed in through its arguments by newInstance. Requesting an SMS
 * code and submitting each enqueue a Retrofit call made by API and passed through superviseCall.
 * All three response callbacks apply the same checks in the same order, and every failure is shown
 * as a toast. Only a response whose body code is 0 reaches the success branch, which starts the
 * code countdown or writes the new number into the cached profile and leaves the screen. A
 * sixty-second CountDownTimer locks the code button after each send and is cancelled in onDestroy.
 */
package com.valmelor.sdk.plugin.center

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.valmelor.sdk.internal.http.ApiResponse
import com.valmelor.sdk.internal.http.ApiResult
import com.valmelor.sdk.plugin.base.PluginCache
import com.valmelor.sdk.plugin.base.PluginHostCompat
import com.valmelor.sdk.plugin.base.validateMobileNum
import com.valmelor.sdk.plugin.base.validateSMSCode
import com.valmelor.sdk.plugin.base.hasAuthenticationGift
import com.valmelor.sdk.plugin.base.startGiftsActivity
import com.valmelor.sdk.plugin.base.ktx.requireActivity
import com.valmelor.sdk.plugin.base.ktx.requireContext
import com.valmelor.sdk.plugin.base.ktx.toast
import com.valmelor.sdk.plugin.base.widget.LoadingButton
import com.valmelor.sdk.plugin.center.internal.API
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The mode is read once in onCreate and every branch below tests it, mostly against 1. Any value
 * other than 1 takes the alter path for both sending codes and submitting, but only the value 2
 * shows the bound number and its title choice matches alter.
 */
class BindOrAlterMobileFragment : BaseCenterFragment() {

    private lateinit var mGetSmsCodeBtn: TextView
    private lateinit var mSubmitBtn: LoadingButton

    private lateinit var mMobileEdit: EditText
    private lateinit var mSmsCodeEdit: EditText
    private lateinit var mBoundMobile: TextView

    /**
     * This holds the latest timer so onDestroy can cancel it. Each successful code send replaces
     * it with a new instance.
     */
    private var mCountDown: CountDownTimer? = null

    // 1 = bind a mobile number, 2 = alter the bound one
    private var mAction = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            // Bundle.getInt returns 0 when the key is absent, so a bundle without KEY_ACTION gives
            // 0, which follows the alter path. If there are no arguments at all, the default of 1
            // (bind) remains.
            mAction = getInt(KEY_ACTION)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_bind_or_alter_mobile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mGetSmsCodeBtn = view.findViewById(R.id.get_sms_code)
        mSubmitBtn = view.findViewById(R.id.abc_submit)
        mMobileEdit = view.findViewById(R.id.edit_mobile)
        mSmsCodeEdit = view.findViewById(R.id.edit_sms_code)
        mBoundMobile = view.findViewById(R.id.bound_mobile)

        // In alter mode the bound-number view is both the display and the source of the number
        // that getSmsCode sends the code to. If no profile is cached, its text is set to null.
        mBoundMobile.visibility = if (mAction == 2) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (mAction == 2) {
            val user = PluginCache.getUserProfileOrNull()
            mBoundMobile.text = user?.mobile
        }

        mGetSmsCodeBtn.setOnClickListener { getSmsCode() }
        // The gift label appears only when binding and hasAuthenticationGift() is true, which is
        // the same condition bindMobileSuccess uses to route to the gifts screen.
        mSubmitBtn.text = if (mAction == 1 && hasAuthenticationGift()) {
            "提交领取礼包"
        } else {
            "提交"
        }
        mSubmitBtn.setOnClickListener {
            if (mAction == 1) {
                bindMobile()
            } else {
                alterMobile()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The host's title is set from the mode, with the string resources chosen the same way as
        // the submit handler.
        hostImpl.setCenterTitle(if (mAction == 1) {
            R.string.title_bind_mobile
        } else {
            R.string.alter_mobile
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        mCountDown?.cancel()
    }

    /**
     * In bind mode the code goes to the number typed by the user, while any other mode uses the
     * displayed bound number. The type string tells the server which flow the code is for. A
     * failed validation returns before the load indicator is shown, so nothing needs dismissing.
     */
    private fun getSmsCode() {
        val mobile = if (mAction == 1) {
            mMobileEdit.text.toString().trim { it <= ' ' }
        } else {
            mBoundMobile.text.toString().trim { it <= ' ' }
        }
        if (!validateMobileNum(requireContext(), mobile)) {
            return
        }
        hostImpl.showLoadIndicator()
        val type = if (mAction == 1) {
            "bind"
        } else {
            "changemobile"
        }
        val sms = API.smsCode(mobile, type).superviseCall()
        sms.enqueue(object : Callback<ApiResponse<Void?>> {
            override fun onFailure(call: Call<ApiResponse<Void?>>, tr: Throwable) {
                tr.printStackTrace()
                // A cancelled call exits at once, before it touches the indicator or the context.
                if (call.isCanceled) {
                    return
                }
                this@BindOrAlterMobileFragment.hostImpl.dismissLoadIndicator()
                // A SocketTimeoutException gets its own timeout message, and every other throwable
                // shares a generic connection-failure message.
                val errorMsg = if (tr is SocketTimeoutException) {
                    "网络连接超时，请稍后重试"
                } else {
                    "网络连接失败，请稍后重试"
                }
                val res = ApiResult.Error(errorMsg)
                requireContext().toast(res.error)
            }

            override fun onResponse(call: Call<ApiResponse<Void?>>, resp: Response<ApiResponse<Void?>>) {
                if (call.isCanceled) {
                    return
                }
                this@BindOrAlterMobileFragment.hostImpl.dismissLoadIndicator()
                // The checks run in a fixed order: a non-2xx HTTP status, then a missing body,
                // then a nonzero business code, which is reported with the server's own message
                // and code. Each one toasts and returns, so only code 0 gets past this point.
                if (!resp.isSuccessful) {
                    val res = ApiResult.Error("服务器不稳定，请稍后重试")
                    requireContext().toast(res.error)
                    return
                }
                val body = resp.body()
                if (body == null) {
                    val res = ApiResult.Error("网络连接失败，请稍后重试")
                    requireContext().toast(res.error)
                    return
                }
                if (body.code != 0) {
                    val res = ApiResult.Error(body.message, body.code)
                    requireContext().toast(res.error)
                    return
                }
                // The Void data is always null, so Nil is the success here.
                if (body.data == null) {
                    // Whether data is null or not, both branches reach the same success action: a
                    // toast and a new countdown.
                    val res: ApiResult<Void?> = ApiResult.Nil
                    val context: Context? = requireContext()
                    when (res) {
                        is ApiResult.Error -> context?.toast(res.error)
                        is ApiResult.Success, ApiResult.Nil -> {
                            toast("短信发送成功，请及时查收。")
                            startCountDown()
                        }
                    }
                } else {
                    val res: ApiResult<Void?> = ApiResult.Success(body.data)
                    val context: Context? = requireContext()
                    when (res) {
                        is ApiResult.Error -> context?.toast(res.error)
                        else -> {
                            toast("短信发送成功，请及时查收。")
                            startCountDown()
                        }
                    }
                }

            }
        })
    }

    private fun startCountDown() {
        // The timer lasts 60,000 ms and ticks every 1,000 ms. The label uses integer division of
        // the remaining time, so 42,700 ms left shows 42.
        mCountDown = object : CountDownTimer(60 * 1000, 1 * 1000) {
            override fun onFinish() {
                // When the timer finishes, the button gets its hint text back and is enabled again
                // so a new code can be requested.
                mGetSmsCodeBtn.setText(R.string.hint_get_sms_code)
                mGetSmsCodeBtn.isEnabled = true
            }

            override fun onTick(millisUntilFinished: Long) {
                mGetSmsCodeBtn.text = "${millisUntilFinished / 1000}s后获取"
            }
        }
        // The button is disabled before the timer starts. A disabled view does not deliver clicks,
        // so no second request or timer can begin while the countdown runs.
        mGetSmsCodeBtn.isEnabled = false
        mCountDown?.start()
    }

    private fun bindMobile() {
        // Both fields are trimmed of control characters and spaces. The phone number is validated
        // before the code, and the method stops at the first field that fails.
        val mobile = mMobileEdit.text.toString().trim { it <= ' ' }
        val smsCode = mSmsCodeEdit.text.toString().trim { it <= ' ' }
        if (!validateMobileNum(requireContext(), mobile)) {
            return
        }
        if (!validateSMSCode(requireContext(), smsCode)) {
            return
        }
        // The submit button shows its loading state here, and every callback that was not
        // cancelled hides it again before reporting its result.
        mSubmitBtn.showLoading()
        val bind = API.bindMobile(mobile, smsCode).superviseCall()
        bind.enqueue(object : Callback<ApiResponse<Void?>> {
            override fun onFailure(call: Call<ApiResponse<Void?>>, tr: Throwable) {
                tr.printStackTrace()
                if (call.isCanceled) {
                    return
                }
                mSubmitBtn.hideLoading()
                val errorMsg = if (tr is SocketTimeoutException) {
                    "网络连接超时，请稍后重试"
                } else {
                    "网络连接失败，请稍后重试"
                }
                val res = ApiResult.Error(errorMsg)
                requireContext().toast(res.error)
            }

            override fun onResponse(call: Call<ApiResponse<Void?>>, resp: Response<ApiResponse<Void?>>) {
                if (call.isCanceled) {
                    return
                }
                mSubmitBtn.hideLoading()
                if (!resp.isSuccessful) {
                    val res = ApiResult.Error("服务器不稳定，请稍后重试")
                    requireContext().toast(res.error)
                    return
                }
                val body = resp.body()
                if (body == null) {
                    val res = ApiResult.Error("网络连接失败，请稍后重试")
                    requireContext().toast(res.error)
                    return
                }
                if (body.code != 0) {
                    val res = ApiResult.Error(body.message, body.code)
                    requireContext().toast(res.error)
                    return
                }
                if (body.data == null) {
                    val res: ApiResult<Void?> = ApiResult.Nil
                    val context: Context? = requireContext()
                    when (res) {
                        is ApiResult.Error -> context?.toast(res.error)
                        is ApiResult.Success, ApiResult.Nil -> {
                            // The cached profile is changed in place, so later reads of it, such
                            // as alter mode's bound number, see the newly bound mobile. If no
                            // profile is cached, the update is skipped but success is still
                            // reported.
                            val user = PluginCache.getUserProfileOrNull()
                            user?.mobile = mobile
                            toast("绑定手机成功")
                            bindMobileSuccess()
                        }
                    }
                } else {
                    val res: ApiResult<Void?> = ApiResult.Success(body.data)
                    val context: Context? = requireContext()
                    when (res) {
                        is ApiResult.Error -> context?.toast(res.error)
                        else -> {
                            val user = PluginCache.getUserProfileOrNull()
                            user?.mobile = mobile
                            toast("绑定手机成功")
                            bindMobileSuccess()
                        }
                    }
                }
            }
        })
    }

    /**
     * When an authentication gift exists, the floater is refreshed, the gifts screen is opened and
     * the host activity is finished. Otherwise a back press simply leaves this fragment.
     */
    private fun bindMobileSuccess() {
        if (hasAuthenticationGift()) {
            PluginHostCompat.updateFloater()
            requireActivity().startGiftsActivity()
            requireActivity().finish()
        } else {
            requireActivity().onBackPressed()
        }
    }

    private fun alterMobile() {
        // Without a cached profile the method returns without any message. The server needs the
        // old number as well as the new one and the SMS code.
        val user = PluginCache.getUserProfileOrNull() ?: return
        // can't be null
        val oldMobile = user.mobile!!
        val newMobile = mMobileEdit.text.toString().trim { it <= ' ' }
        val smsCode = mSmsCodeEdit.text.toString().trim { it <= ' ' }
        if (!validateMobileNum(requireContext(), newMobile)) {
            return
        }
        if (!validateSMSCode(requireContext(), smsCode)) {
            return
        }
        mSubmitBtn.showLoading()
        // This call follows the same loading and response pattern as bindMobile, but on success it
        // writes newMobile into the cache and returns with a back press.
        val alter = API.alterMobile(oldMobile, newMobile, smsCode).superviseCall()
        alter.enqueue(object : Callback<ApiResponse<Void?>> {
            override fun onFailure(call: Call<ApiResponse<Void?>>, tr: Throwable) {
                tr.printStackTrace()
                if (call.isCanceled) {
                    return
                }
                mSubmitBtn.hideLoading()
                val errorMsg = if (tr is SocketTimeoutException) {
                    "网络连接超时，请稍后重试"
                } else {
                    "网络连接失败，请稍后重试"
                }
                val res = ApiResult.Error(errorMsg)
                requireContext().toast(res.error)
            }

            override fun onResponse(call: Call<ApiResponse<Void?>>, resp: Response<ApiResponse<Void?>>) {
                if (call.isCanceled) {
                    return
                }
                mSubmitBtn.hideLoading()
                if (!resp.isSuccessful) {
                    val res = ApiResult.Error("服务器不稳定，请稍后重试")
                    requireContext().toast(res.error)
                    return
                }
                val body = resp.body()
                if (body == null) {
                    val res = ApiResult.Error("网络连接失败，请稍后重试")
                    requireContext().toast(res.error)
                    return
                }
                if (body.code != 0) {
                    val res = ApiResult.Error(body.message, body.code)
                    requireContext().toast(res.error)
                    return
                }
                if (body.data == null) {
                    val res: ApiResult<Void?> = ApiResult.Nil
                    val context: Context? = requireContext()
                    when (res) {
                        is ApiResult.Error -> context?.toast(res.error)
                        is ApiResult.Success, ApiResult.Nil -> {
                            val user = PluginCache.getUserProfileOrNull()
                            // The cache is updated only after the server confirms with code 0, so
                            // a failed change leaves the old number displayed the next time this
                            // screen opens.
                            user?.mobile = newMobile
                            toast("修改手机成功")
                            requireActivity().onBackPressed()
                        }
                    }
                } else {
                    val res: ApiResult<Void?> = ApiResult.Success(body.data)
                    val context: Context? = requireContext()
                    when (res) {
                        is ApiResult.Error -> context?.toast(res.error)
                        else -> {
                            val user = PluginCache.getUserProfileOrNull()
                            user?.mobile = newMobile
                            toast("修改手机成功")
                            requireActivity().onBackPressed()
                        }
                    }
                }
            }
        })
    }

    companion object {
        private const val KEY_ACTION = "ACTION"

        /**
         * The action is stored in the fragment's arguments rather than a field. The framework
         * keeps arguments when it recreates the fragment, so onCreate reads back the same mode.
         */
        fun newInstance(action: Int): BindOrAlterMobileFragment {
            return BindOrAlterMobileFragment().also {
                it.arguments = Bundle().apply {
                    putInt(KEY_ACTION, action)
                }
            }
        }
    }
}
