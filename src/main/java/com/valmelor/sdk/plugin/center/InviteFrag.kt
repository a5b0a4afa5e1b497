/*
 * Shows an invite screen that builds one share link from UID and APP_ID and offers it three ways:
 * as a QR image, sent to one of two fixed share activities, or copied to the clipboard. Button
 * listeners are bound in onViewCreated. The title and QR image are set in onActivityCreated, after
 * the view exists.
 */
package com.valmelor.sdk.plugin.center

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.valmelor.sdk.plugin.APP_ID
import com.valmelor.sdk.plugin.UID
import com.valmelor.sdk.plugin.ctx
import com.valmelor.sdk.plugin.ext.loadImage
import com.valmelor.sdk.plugin.ext.toast
import java.net.URLEncoder

class InviteFrag : BaseCenterFrag() {

    companion object {
        private const val QR_GENERATE_URL = "https://www.sdk-vendor.example/index/qrcode/?url="
        private const val SHARED_BASE_URL = "http://share.sdk-vendor.example/aboutshare/sharepagev2?"

        fun newInstance() = InviteFrag()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.plugin_frag_invite, container, false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<TextView>(R.id.plugin_center_shared_wx).setOnClickListener { sharedWx() }
        this.view!!.findViewById<TextView>(R.id.plugin_center_shared_qq).setOnClickListener { sharedQQ() }
        this.view!!.findViewById<TextView>(R.id.plugin_center_shared_link).setOnClickListener { sharedLink() }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        centerHost.setCenterTitle(R.string.plugin_func_invite)
        // The share link is URL-encoded as UTF-8 so that its own ?, & and = characters reach the
        // QR service inside the url parameter rather than splitting it into extra parameters.
        val qrCodeUrl = QR_GENERATE_URL + URLEncoder.encode(generateShareUrl(), Charsets.UTF_8.name())
        view!!.findViewById<ImageView>(R.id.plugin_center_shared_code).loadImage(qrCodeUrl)
    }

    private fun sharedWx() {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            // setClassName targets one exact activity in another app. If that app is missing,
            // startActivity throws ActivityNotFoundException and the catch shows a failure toast.
            intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
            intent.putExtra(Intent.EXTRA_TEXT, generateShareUrl())
            intent.type = "text/plain"
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, so
            // this flag lets ctx be any context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } catch (e: Exception) {
            ctx.toast("分享失败")
        }
    }

    private fun sharedQQ() {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_TEXT, generateShareUrl())
            intent.type = "text/plain"
            intent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } catch (e: Exception) {
            ctx.toast("分享失败")
        }

    }

    private fun sharedLink() {
        (activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).apply {
            // The clip has a null label. Setting primaryClip replaces whatever the clipboard held
            // before.
            val data = ClipData.newPlainText(null, generateShareUrl())
            this.primaryClip = data
            toast("链接已复制到剪切板")
        }
    }

    /**
     * Example: with UID 42 and APP_ID 7 this gives SHARED_BASE_URL followed by userid=42&appid=7.
     * The same string feeds the QR image, both share intents and the clipboard.
     */
    private fun generateShareUrl(): String = SHARED_BASE_URL + "userid=$UID&appid=$APP_ID"

}
