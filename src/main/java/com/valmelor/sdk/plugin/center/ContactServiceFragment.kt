/*
 * Shows the contact-service screen and wires each contact row to an action: dialing a fixed
 * number, opening QQ, opening WeChat, or asking the host to open the feedback or complaint screen.
 * The private WeChat row depends on a `UserProfileExtra` read once from `PluginCache`. That row is
 * shown only when the extra exists and its service name differs from the official account name.
 * The official-account row prefers the extra's jump link and otherwise falls back to copying the
 * account name. The title is pushed to the host in `onActivityCreated`.
 */
package com.valmelor.sdk.plugin.center

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.valmelor.sdk.plugin.base.PluginCache
import com.valmelor.sdk.plugin.base.ktx.copyText
import com.valmelor.sdk.plugin.base.ktx.dial
import com.valmelor.sdk.plugin.base.ktx.requireActivity
import com.valmelor.sdk.plugin.base.ktx.requireContext
import com.valmelor.sdk.plugin.base.ktx.toast
import com.valmelor.sdk.plugin.center.internal.UserProfileExtra

class ContactServiceFragment : BaseCenterFragment() {

    companion object {
        /**
         * Takes no arguments, so every instance starts with the same empty state.
         */
        fun newInstance(): ContactServiceFragment {
            return ContactServiceFragment()
        }
    }

    /**
     * 联系客服电话号码
     */
    private val SERVICE_PHONE_NUM = "01000000000"

    /**
     * 官微公众号号码
     */
    private val WX_GZ_NUMBER = "example_official"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contact_service, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 微信专属客服：显示客服微信号，点击后复制微信号、吐司提示并跳转微信
        val wxPrivateService = view.findViewById<View>(R.id.wx_private_service)
        val wxPrivateServiceNumber = view.findViewById<TextView>(R.id.wx_private_service_number)
        // The nullable cast yields null when the key is absent but throws if the cache holds some
        // other type under this key.
        val userProfileExtra = PluginCache.get("USER_PROFILE_EXTRA") as UserProfileExtra?
        if (userProfileExtra != null && userProfileExtra.wxServiceName != WX_GZ_NUMBER) {
            wxPrivateService.visibility = View.VISIBLE
            wxPrivateService.setOnClickListener {
                // The row copies the private number, toasts this text, then opens WeChat through
                // `openWeChat`.
                openWeChat(userProfileExtra.wxServiceName, "微信专属客服号码已复制到剪切板")
            }
            wxPrivateServiceNumber.text = getString(R.string.fmt_private_wx_service, userProfileExtra.wxServiceName)
        }

        view.findViewById<View>(R.id.service_phone).setOnClickListener {
            // Always dials the fixed `SERVICE_PHONE_NUM`, independent of the profile.
            dial(requireContext(), SERVICE_PHONE_NUM)
        }

        view.findViewById<View>(R.id.qq_gzh).setOnClickListener {
            try {
                val uri = Uri.parse("mqq://im/chat?chat_type=crm&uin=123456789")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // `FLAG_ACTIVITY_NEW_TASK` starts the chat activity in its own task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // Throws when no installed app handles the `mqq` scheme; the catch below turns
                // that into a toast instead of a crash.
                requireActivity().startActivity(intent)
            } catch (e: Exception) {
                toast("打开QQ失败")
            }
        }
        view.findViewById<View>(R.id.wx_gzh).setOnClickListener {
            // The `!!` below relies on this null-or-empty check. An empty link therefore takes the
            // copy-and-open path like a missing one.
            if (userProfileExtra != null && !userProfileExtra.jumpWxUrl.isNullOrEmpty()) {
                jumpWeChatWithLink(requireContext(), userProfileExtra.jumpWxUrl!!)
            } else {
                copyText(requireContext(), WX_GZ_NUMBER)
                toast("已复制到剪切板")
                jumpWeChat(requireContext())
            }
        }
        view.findViewById<View>(R.id.feedback).setOnClickListener {
            // Feedback and complaint are both delegated to `hostImpl`; this fragment only forwards
            // the click.
            hostImpl.startFeedbackActivity()
        }
        view.findViewById<View>(R.id.complaint).setOnClickListener {
            hostImpl.startComplaintActivity()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs on every activity creation, so the host title is reset after recreation as well.
        hostImpl.setCenterTitle(R.string.features_contact_service)
    }

    /**
     * 复制微信号并打开微信
     *
     * @param number 微信专属客服号码
     * @param toastStr 点击控件提示文案
     */
    private fun openWeChat(number: String, toastStr: String) {
        // The number is copied before WeChat is opened, so it is already on the clipboard when the
        // user arrives there.
        copyText(requireContext(), number)
        toast(toastStr)
        jumpWeChat(requireActivity())
    }
}
