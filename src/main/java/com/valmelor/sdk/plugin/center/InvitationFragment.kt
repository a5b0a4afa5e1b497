/*
 * Shows an invitation screen with a QR code image of the user's share link and three buttons. Two
 * buttons send that link as plain text to fixed activities in two other apps, and the third copies
 * it to the clipboard. Every action builds the link afresh with generateShareUrl, which joins a
 * fixed base with the cached user id and the host app id, so every channel carries the same link.
 * The QR image comes from a remote generator, with the link URL-encoded as its query value. The
 * host title is set once the activity has been created.
 */
package com.valmelor.sdk.plugin.center

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.valmelor.sdk.plugin.base.PluginCache
import com.valmelor.sdk.plugin.base.PluginHostCompat
import com.valmelor.sdk.plugin.base.ktx.copyText
import com.valmelor.sdk.plugin.base.ktx.loadFormUrl
import com.valmelor.sdk.plugin.base.ktx.requireContext
import com.valmelor.sdk.plugin.base.ktx.toast

import java.net.URLEncoder

import kotlin.text.Charsets

class InvitationFragment : BaseCenterFragment() {

    companion object {

        /**
         * Ends in "?" so that the query parameters can be appended directly.
         */
        private const val SHARED_BASE_URL = "http://share.vendor.example/aboutshare/sharepagev2?"

        /**
         * The target link is appended, already encoded, as the value of url=.
         */
        private const val QR_GENERATE_URL = "https://www.vendor.example/index/qrcode/?url="

        fun newInstance() = InvitationFragment()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_invitation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The link is encoded because its own "?" and "&" would otherwise be read as parameters of
        // the generator URL. That would split appid off from the value of url.
        view.findViewById<ImageView>(R.id.share_qr_code).loadFormUrl("$QR_GENERATE_URL${URLEncoder.encode(generateShareUrl(), Charsets.UTF_8.name())}")
        view.findViewById<View>(R.id.wx_share).setOnClickListener { sharedWx() }
        view.findViewById<View>(R.id.qq_share).setOnClickListener { sharedQQ() }
        view.findViewById<View>(R.id.link_share).setOnClickListener { sharedLink() }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after the hosting activity exists, when the title can be set on the host.
        hostImpl.setCenterTitle(R.string.features_invite)
    }

    private fun sharedWx() {
        try {
            // This targets an explicit activity in another app. If that app is absent,
            // startActivity throws and the catch below shows a toast instead.
            val intent = Intent(Intent.ACTION_SEND)
            intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
            intent.putExtra(Intent.EXTRA_TEXT, generateShareUrl())
            intent.type = "text/plain"
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            toast("分享失败")
        }
    }

    private fun sharedQQ() {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_TEXT, generateShareUrl())
            intent.type = "text/plain"
            // This is the same plain-text send as the first share button, aimed at a different
            // app's activity.
            intent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            toast("分享失败")
        }
    }

    private fun sharedLink() {
        // Copies the same link that the QR code encodes.
        requireContext().copyText(generateShareUrl())
        toast("链接已复制到剪切板")
    }

    // Share page link carrying the current user id and the host app id
    private fun generateShareUrl() = "${SHARED_BASE_URL}userid=${PluginCache.getUserProfile().userId}&appid=${PluginHostCompat.getAppId()}"

}
