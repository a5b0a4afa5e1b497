/*
 * Two launchers for an installed chat app: one starts its launcher activity by explicit package
 * and class name, and the other opens a link through ACTION_VIEW. Both show the same failure
 * toast.
 */
package com.valmelor.sdk.plugin.center

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.valmelor.sdk.plugin.base.ktx.toast

/**
 * 打开微信。The explicit component throws if WeChat is missing; the failure is toasted.
 */
fun jumpWeChat(ctx: Context) {
    try {
        val intent = Intent()
        intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
        intent.action = Intent.ACTION_MAIN
        // NEW_TASK lets a non-Activity context, such as the application, start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        ctx.startActivity(intent)
    } catch (e: Exception) {
        e.printStackTrace()
        ctx.toast("打开微信失败")
    }
}

/**
 * 通过链接打开微信
 */
fun jumpWeChatWithLink(ctx: Context, url: String) {
    try {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        ctx.startActivity(intent)
    } catch (e: Exception) {
        ctx.toast("打开微信失败")
    }
}
