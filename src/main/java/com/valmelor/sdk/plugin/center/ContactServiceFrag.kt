/*
 * Builds the contact-service screen: onCreateView inflates the layout, onViewCreated wires each
 * row to a host navigation call, the dialer, a chat deep link or startWX, and onActivityCreated
 * sets the title. The public-account row and the optional VIP row share startWX, which checks that
 * the app is installed, copies the number, toasts and then jumps.
 */
package com.valmelor.sdk.plugin.center

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.valmelor.sdk.plugin.PluginCache
import com.valmelor.sdk.plugin.bean.UserExtraProfile
import com.valmelor.sdk.plugin.ext.dial
import com.valmelor.sdk.plugin.ext.installed
import com.valmelor.sdk.plugin.ext.toast

internal class ContactServiceFrag: BaseCenterFrag() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.plugin_frag_contact_service, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Feedback and complaint only delegate to the host, which owns navigation between center
        // screens.
        this.view.findViewById<LinearLayout>(R.id.feedback).setOnClickListener {
            centerHost.startFeedback()
        }

        this.view.findViewById<LinearLayout>(R.id.complaint).setOnClickListener {
            centerHost.startComplaint()
        }

        this.view.findViewById<LinearLayout>(R.id.callService).setOnClickListener {
            // SERVICE_NUM is handed to dial together with the current activity, and the dial
            // helper decides how the number is opened.
            dial(activity, SERVICE_NUM)
        }

        this.view.findViewById<LinearLayout>(R.id.callQQ).setOnClickListener {
            val qqUrl = "mqq://im/chat?chat_type=crm&uin=123456789"
            // ACTION_VIEW lets whichever installed app claims this URI scheme open the chat
            // screen.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(qqUrl)))
        }

        this.view.findViewById<LinearLayout>(R.id.callWX).setOnClickListener {
            startWX(WX_GZ_NUMBER, "公众号已复制到剪切板")
        }

        // The cached extra profile may be absent, and the nullable cast then yields null, so the
        // VIP row is left untouched.
        val profile = PluginCache.getInstance().get("USER_EXTRA_PROFILE") as UserExtraProfile?
        if (profile != null && profile.wxServiceName != WX_GZ_NUMBER) {
            this.view.findViewById<LinearLayout>(R.id.callWxVip).visibility = View.VISIBLE
            this.view.findViewById<LinearLayout>(R.id.callWxVip).setOnClickListener {
                startWX(profile.wxServiceName, "微信专属客服号码已复制到剪切板")
            }
            // The VIP service name is passed to the string resource as its format argument.
            this.view.findViewById<TextView>(R.id.plugin_center_wx_service_number).text = getString(R.string.plugin_service_wx_vip, profile.wxServiceName)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        centerHost.setCenterTitle(R.string.plugin_func_service)
    }

    private fun startWX(number: String, toastStr: String) {
        // If WX_PACKAGE_NAME is not installed, nothing is copied and the method stops after the
        // toast.
        if (!installed(activity, WX_PACKAGE_NAME)) {
            toast(this, "您未安装微信")
            return
        }

        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // ClipData accepts a null label, and only the plain-text number matters for pasting.
        cm.primaryClip = ClipData.newPlainText(null, number)

        toast(this, toastStr)

        // By then the clipboard copy and toast have already happened.
        jumpWeChat(activity)
    }

    companion object {

        /**
         * This constant is public, unlike the two account constants, so it is visible outside this
         * class.
         */
        const val SERVICE_NUM = "01234567890"

        private const val WX_PACKAGE_NAME = "com.tencent.mm"
        private const val WX_GZ_NUMBER = "sample_account"

        fun newInstance(): ContactServiceFrag {
            return ContactServiceFrag()
        }
    }
}
