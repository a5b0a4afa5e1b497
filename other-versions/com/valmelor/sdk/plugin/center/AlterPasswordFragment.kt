/*
 * Lets the signed-in user change their password through one of two forms, chosen once in
 * onViewCreated from the cached profile: the old-password form when no mobile is bound, the SMS
 * form otherwise. mAlterPwdScene records that choice, and alterPassword sends each submit tap to
 * the matching validator. The validator builds a Retrofit call, passes it through superviseCall
 * and hands it to executeCall. On the SMS form the user first requests a code with getSmsCode; a
 * successful send starts a 60-second countdown that locks the send button until it ends or
 * onDestroyView cancels it. restartApp schedules a relaunch through AlarmManager and then ends the
 * process.
 */
package com.valmelor.sdk.plugin.center

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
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
import com.valmelor.sdk.plugin.base.ktx.requireActivity
import com.valmelor.sdk.plugin.base.ktx.requireContext
import com.valmelor.sdk.plugin.base.ktx.toast
import com.valmelor.sdk.plugin.base.widget.LoadingButton
import com.valmelor.sdk.plugin.center.internal.API
import java.net.SocketTimeoutException
import kotlin.system.exitProcess
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 修改密码
 */
class AlterPasswordFragment : BaseCenterFragment() {

    private lateinit var mOldPasswordEdit: EditText
    private lateinit var mNewPasswordEdit: EditText
    private lateinit var mNewPasswordConfirmEdit: EditText

    // 手机号修改密码
    private lateinit var mMobileEdit: TextView
    private lateinit var mNewPasswordEdit2: EditText
    private lateinit var mSmsCodeEdit: EditText
    private lateinit var mGetSmsCodeBtn: TextView
    /**
     * Null until the first successful code send, and replaced by a new timer on each later send
     * once the button is enabled again.
     */
    private var mCountDown: CountDownTimer? = null

    /**
     * Internal rather than private, so code elsewhere in this module can reach the button.
     */
    internal lateinit var mSubmitBtn: LoadingButton

    /**
     * Starts at SCENE_NORMAL and is overwritten in onViewCreated; alterPassword reads it on every
     * submit.
     */
    private var mAlterPwdScene = SCENE_NORMAL

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_alter_pwd, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mOldPasswordEdit = view.findViewById(R.id.edit_old_password)
        mNewPasswordEdit = view.findViewById(R.id.edit_new_password)
        mNewPasswordConfirmEdit = view.findViewById(R.id.edit_new_password_confirm)

        mMobileEdit = view.findViewById(R.id.edit_mobile)
        mNewPasswordEdit2 = view.findViewById(R.id.edit_new_password2)
        mSmsCodeEdit = view.findViewById(R.id.edit_sms_code)
        mGetSmsCodeBtn = view.findViewById(R.id.get_sms_code)

        mSubmitBtn = view.findViewById(R.id.abc_submit)

        val alterOfOldPwdFrame = view.findViewById<View>(R.id.alter_of_old_pwd_frame)
        val alterOfMobileFrame = view.findViewById<View>(R.id.alter_of_mobile_frame)

        val userProfile = PluginCache.getUserProfile()
        // A null or empty mobile counts as unbound, and only the chosen frame is made visible
        // here.
        if (userProfile.mobile.isNullOrEmpty()) {
            // 无手机号
            mAlterPwdScene = SCENE_NORMAL
            alterOfOldPwdFrame.visibility = View.VISIBLE
            // On a first password change there is no old password to ask for, so the field is
            // hidden and alterPwdOfOldPwd skips its empty check.
            mOldPasswordEdit.visibility =
                if (PluginCache.isFirstAlterPassword) View.GONE else View.VISIBLE
        } else {
            // 已绑定手机号
            mAlterPwdScene = SCENE_MOBILE
            alterOfMobileFrame.visibility = View.VISIBLE
            // The mobile shown here is read back from this view by both getSmsCode and
            // alterPwdOfMobile.
            mMobileEdit.text = userProfile.mobile
        }

        mSubmitBtn.setText("提交")
        mSubmitBtn.setOnClickListener { alterPassword() }
        mGetSmsCodeBtn.setOnClickListener { getSmsCode() }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        hostImpl.setCenterTitle(R.string.alter_pwd)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops ticks from writing to the send button after the view is torn down; the ?. covers
        // the case where no code was ever sent.
        mCountDown?.cancel()
    }

    /*----------手机号修改密码----------*/
    /**
     * 发短信
     */
    private fun getSmsCode() {
        val mobile = mMobileEdit.text.toString().trim()
        // An invalid number returns before the load indicator is shown, so there is nothing to
        // dismiss.
        if (!validateMobileNum(requireContext(), mobile)) {
            return
        }

        hostImpl.showLoadIndicator()

        // 发送验证码
        val call = superviseCall(API.smsCode(mobile, "editpwd"))
        call.enqueue(object : Callback<ApiResponse<Void?>> {
            override fun onFailure(call: Call<ApiResponse<Void?>>, tr: Throwable) {
                tr.printStackTrace()
                // A cancelled call returns before touching the indicator or the context, so
                // nothing is shown for it.
                if (call.isCanceled) {
                    return
                }
                hostImpl.dismissLoadIndicator()
                // A timeout gets its own message; any other throwable gets the generic
                // network-failure message.
                val errorMsg = if (tr is SocketTimeoutException) "网络连接超时，请稍后重试" else "网络连接失败，请稍后重试"
                val result: ApiResult = ApiResult.Error(errorMsg)
                // result is always an Error here, so only that branch runs and the message is
                // toasted.
                when (result) {
                    is ApiResult.Nil -> { /* Ignore */
                    }
                    is ApiResult.Error -> requireContext().toast(result.error)
                    is ApiResult.Success<*> -> { /* ignored */
                    }
                }
            }

            override fun onResponse(call: Call<ApiResponse<Void?>>, resp: Response<ApiResponse<Void?>>) {
                if (call.isCanceled) {
                    return
                }
                hostImpl.dismissLoadIndicator()
                // A non-2xx HTTP status gives the server-instability message without reading the
                // body.
                if (!resp.isSuccessful) {
                    val result: ApiResult = ApiResult.Error("服务器不稳定，请稍后重试")
                    when (result) {
                        is ApiResult.Nil -> { /* ignored */
                        }
                        is ApiResult.Error -> requireContext().toast(result.error)
                        is ApiResult.Success<*> -> { /* ignored */
                        }
                    }
                    return
                }
                val response = resp.body()
                // A 2xx reply with no body is reported with the network-failure message.
                if (response == null) {
                    val result: ApiResult = ApiResult.Error("网络连接失败，请稍后重试")
                    when (result) {
                        is ApiResult.Nil -> { /* Ignored */
                        }
                        is ApiResult.Error -> requireContext().toast(result.error)
                        is ApiResult.Success<*> -> { /* Ignored */
                        }
                    }
                    return
                }
                // A nonzero business code means failure; the server's message and code go into the
                // Error, and the message is toasted.
                if (response.code != 0) {
                    val result: ApiResult = ApiResult.Error(response.message, response.code)
                    when (result) {
                        is ApiResult.Nil -> { /* Ignored */
                        }
                        is ApiResult.Error -> requireContext().toast(result.error)
                        is ApiResult.Success<*> -> { /* Ignored */
                        }
                    }
                    return
                }

                val result: ApiResult
                val data = response.data
                // With code 0, null data yields Nil, which is the success of this Void request: it
                // toasts and starts the countdown like Success.
                result = if (data == null) ApiResult.Nil else ApiResult.Success(response.data)
                val context = requireContext()
                when (result) {
                    is ApiResult.Error -> context?.toast(result.error)
                    is ApiResult.Success<*>, ApiResult.Nil -> {
                        toast("短信发送成功，请及时查收。")
                        startCountDown()
                    }
                }
            }
        })
    }

    /**
     * 开始倒计时
     */
    private fun startCountDown() {
        // Runs 60000 ms with 1000 ms ticks, and the label shows whole seconds by integer division,
        // e.g. 45300 ms left shows 45.
        mCountDown = object : CountDownTimer(60000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                mGetSmsCodeBtn.text = "${millisUntilFinished / 1000}s后获取"
            }

            override fun onFinish() {
                mGetSmsCodeBtn.setText(R.string.hint_get_sms_code)
                mGetSmsCodeBtn.isEnabled = true
            }
        }.apply { start() }
        // Disabled after the timer starts, so the user cannot request another code until onFinish
        // enables the button again.
        mGetSmsCodeBtn.isEnabled = false
    }

    /*---------修改密码---------*/
    /**
     * 修改密码
     */
    private fun alterPassword() {
        if (mAlterPwdScene == SCENE_NORMAL) {
            alterPwdOfOldPwd()
        } else {
            alterPwdOfMobile()
        }
    }

    /**
     * 老密码修改密码
     */
    private fun alterPwdOfOldPwd() {
        val oldPwd = mOldPasswordEdit.text.toString().trim()
        val newPwd = mNewPasswordEdit.text.toString().trim()
        val confirmPwd = mNewPasswordConfirmEdit.text.toString().trim()

        // An empty old password is accepted only on a first change, which matches the hidden
        // field.
        if (oldPwd.isEmpty() && !PluginCache.isFirstAlterPassword) {
            toast("旧密码不能为空")
            return
        }
        if (newPwd.isEmpty()) {
            toast("新密码不能为空")
            return
        }
        // Length is checked after trimming, so "  abc12 " counts as 5 characters and is rejected,
        // while "abc123" passes.
        if (newPwd.length < 6) {
            toast("新密码不得小于6位")
            return
        }
        if (confirmPwd.isEmpty()) {
            toast("请确认新密码")
            return
        }
        // The checks run in order and stop at the first failure, so each tap shows at most one
        // message.
        if (confirmPwd != newPwd) {
            toast("两次新密码输入不一致")
            return
        }

        // Loading starts only after every check has passed.
        mSubmitBtn.showLoading()
        val call: Call<ApiResponse<Void?>>
        // A first change sends only the new password through firstAlterPwd; otherwise the old and
        // new passwords both go to alterPwdOfOldPwd.
        if (PluginCache.isFirstAlterPassword) {
            // 首次修改密码
            call = API.firstAlterPwd(newPwd)
        } else {
            call = API.alterPwdOfOldPwd(oldPwd, newPwd)
        }
        superviseCall(call)
        executeCall(call)
    }

    /**
     * 手机号修改密码
     */
    private fun alterPwdOfMobile() {
        val mobile = mMobileEdit.text.toString().trim()
        val newPwd = mNewPasswordEdit2.text.toString().trim()
        val smsCode = mSmsCodeEdit.text.toString().trim()

        if (TextUtils.isEmpty(newPwd)) {
            toast("新密码不能为空")
            return
        }
        // Same 6-character minimum after trimming as the old-password form.
        if (newPwd.length < 6) {
            toast("新密码不得小于6位")
            return
        }

        mSubmitBtn.showLoading()
        val call = superviseCall(API.alterPwdOfMobile(mobile, newPwd, smsCode))
        executeCall(call)
    }

    private fun executeCall(call: Call<ApiResponse<Void?>>) {
        // A new ExecuteCallCallback bound to this fragment handles the reply for both password
        // forms.
        call.enqueue(ExecuteCallCallback(this))
    }

    /**
     * 重启应用
     */
    internal fun restartApp() {
        val activity = requireActivity()
        // The launch intent is for the app's own package, so the relaunch opens its default entry
        // activity.
        val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
        // FLAG_ONE_SHOT lets this pending intent be used only once.
        val restartIntent = PendingIntent.getActivity(activity.applicationContext, 0, intent, PendingIntent.FLAG_ONE_SHOT)
        val mgr = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The alarm has to be set before exitProcess, because nothing after that call runs; RTC
        // uses wall-clock time, so with now at 10000 ms it fires at 12000 ms.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, restartIntent) // 2秒钟后重启应用
        activity.finish()
        PluginHostCompat.getMainActivity()?.finish() // 关闭宿主
        // Ends the process with status 0; the pending alarm then relaunches the app.
        exitProcess(0)
    }

    companion object {

        private const val SCENE_NORMAL = 1 // 老密码修改场景（普通及首次修改）
        private const val SCENE_MOBILE = 2 // 手机号修改场景

        fun newInstance(): AlterPasswordFragment {
            return AlterPasswordFragment()
        }
    }
}
