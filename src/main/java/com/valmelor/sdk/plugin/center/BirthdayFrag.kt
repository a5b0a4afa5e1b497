/*
 * Lets the user pick a birthday with a DatePicker and submit it to the server, but only while the
 * cached user profile has no birthday yet. onViewCreated seeds the picker from the cache or a
 * fixed default, keeps the string field birthday in step with picker changes, and wires the submit
 * button to setBirthday. setBirthday rejects dates after now, enqueues the request, and on success
 * writes the same string back into the cache before leaving the screen.
 */
package com.valmelor.sdk.plugin.center

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.valmelor.sdk.bean.BaseResponse
import com.valmelor.sdk.plugin.PluginCache
import com.valmelor.sdk.plugin.api.PluginApi
import com.valmelor.sdk.plugin.ctx
import com.valmelor.sdk.plugin.ext.toDate
import com.valmelor.sdk.plugin.ext.toast
import com.valmelor.sdk.plugin.widget.LoadingButton
import com.valmelor.sdk.plugin.center.widget.picker.DatePicker
import com.valmelor.sdk.util.Logger
import java.net.SocketTimeoutException
import java.util.Calendar
import java.util.Date
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BirthdayFrag : BaseCenterFrag() {

    /**
     * Holds the string that is sent on submit. It changes only through the picker listener, so it
     * keeps this default until the user moves the picker, which matches the date the picker starts
     * on when no birthday is cached.
     */
    private var birthday = "1980-01-01"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.plugin_frag_birthday, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<DatePicker>(R.id.datePicker).isSoundEffectsEnabled = false
        with(this.view!!.findViewById<DatePicker>(R.id.datePicker)) {
            setTextColor(ContextCompat.getColor(activity!!, R.color.plugin_text_color_primary))
            setFlagTextColor(ContextCompat.getColor(activity!!, R.color.plugin_text_color_primary))
            setBackground(ContextCompat.getColor(activity!!, R.color.plugin_color_background))
        }
        // The let runs even when the profile or its birthday is null. isNullOrEmpty sends null and
        // empty values alike to the default-date branch.
        PluginCache.getInstance().userProfile?.birthday.let {
            if (!it.isNullOrEmpty()) {
                // A birthday that is already set cannot be changed
                this.view!!.findViewById<LoadingButton>(R.id.pc_submit).isEnabled = false
                this.view!!.findViewById<DatePicker>(R.id.datePicker).setDate(it!!.toDate())
            } else {
                // Calendar months are zero-based, so (1980, 0, 1) is 1 January 1980, the same date
                // as the field's default string.
                with(Calendar.getInstance()) {
                    set(1980, 0, 1)
                    this@BirthdayFrag.view!!.findViewById<DatePicker>(R.id.datePicker).setDate(time)
                }
            }
        }

        this.view!!.findViewById<DatePicker>(R.id.datePicker).setOnDateChangedListener(object : DatePicker.OnDateChangedListener {
            override fun onDateChanged(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                // Builds a zero-padded string, for example year 1990, month 3 and day 7 give
                // "1990-03-07". This is the exact value sent to the server and later stored in the
                // cache.
                birthday = String.format("%d-%02d-%02d", year, monthOfYear, dayOfMonth)
                Logger.d(TAG, "onViewCreated: $birthday")
            }
        })
        this.view!!.findViewById<LoadingButton>(R.id.pc_submit).setLabel(R.string.plugin_abc_submit)
        this.view!!.findViewById<LoadingButton>(R.id.pc_submit).setOnClickListener { setBirthday() }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        centerHost.setCenterTitle(R.string.plugin_set_birthday)
    }

    private fun setBirthday() {
        Logger.d(TAG, "setBirthday: " + this.birthday)
        val birthday = this.birthday.toDate()
        val date = Date()
        // Compares through Date.compareTo. Any date after the current moment stops here with a
        // toast, so no request is made and the button never shows loading.
        if (birthday > date) {
            toast("请选择合理的生日日期")
            return
        }
        view!!.findViewById<LoadingButton>(R.id.pc_submit).showLoading()
        val call = PluginApi.service().setBirthday(this.birthday)
        manageCall(call)
        call.enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                // A canceled call returns before touching the view, which may no longer exist by
                // then.
                if (call.isCanceled) return
                view!!.findViewById<LoadingButton>(R.id.pc_submit).hideLoading()
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body == null) {
                        ctx.toast("网络连接失败，请稍后重试。")
                    } else if (body.code != 0) {
                        ctx.toast(body.errorMsg)
                    } else {
                        toast("生日设置成功")
                        // Storing the string in the cache means that the next time this screen
                        // opens, onViewCreated finds a birthday and disables submit.
                        PluginCache.getInstance().userProfile?.birthday = this@BirthdayFrag.birthday
                        activity!!.onBackPressed()
                    }
                } else {
                    ctx.toast("服务器不稳定，请稍后重试。")
                }
            }

            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                t.printStackTrace()
                if (call.isCanceled) return
                view!!.findViewById<LoadingButton>(R.id.pc_submit).hideLoading()
                // Timeouts get their own message. Every other failure shares the message that is
                // also shown for a successful response with an empty body.
                if (t is SocketTimeoutException) {
                    ctx.toast("网络连接超时，请稍后重试。")
                } else {
                    ctx.toast("网络连接失败，请稍后重试。")
                }
            }
        })
    }

    companion object {
        private const val TAG = "BirthdayFrag"

        fun newInstance() = BirthdayFrag()
    }

}
