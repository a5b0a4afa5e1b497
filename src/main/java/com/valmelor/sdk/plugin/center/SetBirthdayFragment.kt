/*
 * Lets the user pick a birthday and submit it to the server. The picker's change listener writes
 * the chosen date as a yyyy-MM-dd string into mPickedBirthday, and the submit button's click runs
 * setBirthday, which posts that string through API.setBirthday asynchronously. A birthday already
 * held in PluginCache is shown in the picker and disables the submit button. On a successful reply
 * the same string is written back to PluginCache.userProfile and the screen closes with a back
 * press. Failures show a toast and keep the screen open.
 */
package com.valmelor.sdk.plugin.center

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.valmelor.sdk.internal.http.ApiResponse
import com.valmelor.sdk.internal.http.ApiResult
import com.valmelor.sdk.plugin.base.PluginCache
import com.valmelor.sdk.plugin.base.ktx.requireActivity
import com.valmelor.sdk.plugin.base.ktx.requireContext
import com.valmelor.sdk.plugin.base.ktx.toast
import com.valmelor.sdk.plugin.base.widget.LoadingButton
import com.valmelor.sdk.plugin.center.internal.API
import com.valmelor.sdk.plugin.center.widget.picker.DatePicker
import com.valmelor.sdk.util.isNotNullOrEmpty

import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SetBirthdayFragment : BaseCenterFragment() {

    private lateinit var mDatePicker: DatePicker

    private lateinit var mSubmitBtn: LoadingButton

    /**
     * Empty until the picker reports a change; setBirthday treats empty as nothing picked and
     * refuses to submit.
     */
    private var mPickedBirthday: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_set_birthday, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mDatePicker = view.findViewById(R.id.date_picker)
        mDatePicker.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_text_primary))
        mDatePicker.setFlagTextColor(ContextCompat.getColor(requireContext(), R.color.color_text_primary))
        mDatePicker.setBackground(ContextCompat.getColor(requireContext(), R.color.color_background))
        mDatePicker.setOnDateChangedListener(object : DatePicker.OnDateChangedListener {
            override fun onDateChanged(picker: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                // Zero-pads month and day to two digits, e.g. 1990, 5, 3 becomes 1990-05-03; the
                // month value is used as the picker passes it, and this format must match the one
                // parsed from the cache below.
                mPickedBirthday = String.format("%d-%02d-%02d", year, monthOfYear, dayOfMonth)
            }
        })

        mSubmitBtn = view.findViewById(R.id.abc_submit)
        mSubmitBtn.text = "提交"

        // A cached birthday is expected in the same yyyy-MM-dd form; it is shown in the picker and
        // the submit button is disabled.
        PluginCache.userProfile.birthday.let { birthday ->
            if (birthday.isNotNullOrEmpty()) {
                mSubmitBtn.isEnabled = false
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                val date: Date = simpleDateFormat.parse(birthday!!)
                mDatePicker.setDate(date)
            }
        }

        mSubmitBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                setBirthday()
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        hostImpl.setCenterTitle(R.string.set_birthday)
    }

    private fun setBirthday() {
        // Guards against submitting before any date was chosen; the request is never sent in that
        // case.
        if (mPickedBirthday.isEmpty()) {
            toast("请选择您的生日")
            return
        }
        // Both callbacks clear the loading state, except when the call was canceled, where they
        // return at once.
        mSubmitBtn.showLoading()
        API.setBirthday(mPickedBirthday).superviseCall()
                .enqueue(object : Callback<ApiResponse<Void>> {
                    override fun onFailure(call: Call<ApiResponse<Void>>, tr: Throwable) {
                        tr.printStackTrace()
                        if (call.isCanceled) {
                            return
                        } else {
                            mSubmitBtn.hideLoading()
                        }
                        // A timeout gets its own message; every other transport failure gets the
                        // generic connection message.
                        val result = ApiResult.Error(
                                if (tr is SocketTimeoutException)
                                    "网络连接超时，请稍后重试"
                                else
                                    "网络连接失败，请稍后重试"
                        )
                        requireContext().toast(result.error)
                    }

                    override fun onResponse(call: Call<ApiResponse<Void>>, resp: Response<ApiResponse<Void>>) {
                        if (call.isCanceled) {
                            return
                        } else {
                            mSubmitBtn.hideLoading()
                        }

                        // Checks run in order: HTTP status outside 2xx, then a missing body, then
                        // a nonzero business code, which shows the server's message; only code 0
                        // counts as success.
                        if (!resp.isSuccessful) {
                            val result = ApiResult.Error("服务器不稳定，请稍后重试")
                            requireContext().toast(result.error)
                            return
                        }

                        val response: ApiResponse<Void>? = resp.body()

                        if (response == null) {
                            val result = ApiResult.Error("网络连接失败，请稍后重试")
                            requireContext().toast(result.error)
                            return
                        }
                        if (response.code != 0) {
                            val result = ApiResult.Error(response.message, response.code)
                            requireContext().toast(result.error)
                            return
                        }
                        // With code 0, both branches end the same way whether data is null or not:
                        // toast success, store the picked date in PluginCache so the profile
                        // screen reads the new value, then close this screen with a back press.
                        if (response.data == null) {
                            val result: Any = ApiResult.Nil
                            val context = requireContext()
                            if (result is ApiResult.Error) {
                                context?.toast(result.error)
                            } else if (result is ApiResult.Success<*> || result == ApiResult.Nil) {
                                toast("生日设置成功")
                                PluginCache.userProfile.birthday = mPickedBirthday
                                requireActivity().onBackPressed()
                            }
                        } else {
                            val result: Any = ApiResult.Success(response.data)
                            val context = requireContext()
                            if (result is ApiResult.Error) {
                                context?.toast(result.error)
                            } else {
                                toast("生日设置成功")
                                PluginCache.userProfile.birthday = mPickedBirthday
                                requireActivity().onBackPressed()
                            }
                        }
                    }
                })
    }

    companion object {

        /**
         * Takes no arguments; the screen reads its initial date from PluginCache.
         */
        fun newInstance(): SetBirthdayFragment {
            val fragment = SetBirthdayFragment()
            return fragment
        }
    }
}
