/*
 * Starts share intents aimed at particular installed apps, each carrying a text that names the
 * host app and holds a link built from UID and APP_ID. Each public method builds an explicit send
 * intent and starts it from ctx in a new task. Any exception, such as the target app being
 * missing, becomes a toast. The share methods link to shareUrl and the invite methods link to
 * inviteUrl. The variants that carry an image attach the file URI from getShareIconUri, which
 * writes the app icon once to a cached JPEG.
 */
package com.valmelor.sdk.plugin.center.gift

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.Uri

import com.valmelor.sdk.plugin.APP_ID
import com.valmelor.sdk.plugin.UID
import com.valmelor.sdk.plugin.ctx
import com.valmelor.sdk.plugin.ext.toast
import com.valmelor.sdk.util.KYUtils

import java.io.File
import java.io.FileOutputStream

object ShareHelper {

    /**
     * These are getters, so each share rebuilds the link from the current UID and APP_ID.
     */
    private val shareUrl
        get() = "http://share.example/aboutshare/afterclick/userid/$UID/appid/$APP_ID"

    private val inviteUrl
        get() = "http://share.example/aboutshare/sharepage/userid/$UID/appid/$APP_ID"

    private val shareContent
        get() = "兄弟，我在示例游戏玩《${KYUtils.getAppName()}》，快来一起互相伤害吧！\n$shareUrl"

    private val inviteContent
        get() = "兄弟，我在示例游戏玩《${KYUtils.getAppName()}》，快来一起互相伤害吧！\n$inviteUrl"

    fun shareToQQ() {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_TEXT, shareContent)
            intent.type = "text/plain"
            // The explicit class name means only that one activity can receive the intent, so no
            // chooser is shown.
            intent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity")
            // Needed when ctx is not an Activity context, because starting an activity from such a
            // context without this flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } catch (e: Exception) {
            ctx.toast("未找到手机QQ客服端")
        }
    }

    fun shareToQzone() {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_TEXT, shareContent)
            intent.putExtra(Intent.EXTRA_STREAM, getShareIconUri())
            intent.type = "image/*"
            // Only the package is fixed here, so the system resolves which of its activities
            // handles the send.
            intent.setPackage("com.tencent.mobileqq")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } catch (e: Exception) {
            ctx.toast("未找到QQ空间客服端")
        }
    }

    fun shareToWx() {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
            intent.putExtra(Intent.EXTRA_TEXT, shareContent)
            intent.type = "text/plain"
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } catch (e: Exception) {
            ctx.toast("未找到微信客服端")
        }
    }

    fun shareToWxCircle() {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI")
            // The text goes under a custom extra key instead of EXTRA_TEXT; only the image travels
            // in EXTRA_STREAM.
            intent.putExtra("Kdescription", shareContent)
            intent.putExtra(Intent.EXTRA_STREAM, getShareIconUri())
            intent.type = "image/*"
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } catch (e: Exception) {
            ctx.toast("未找到微信客服端")
        }
    }

    fun shareToWb() {
        try {
            val intent = Intent()
            val comp = ComponentName(
                "com.sina.weibo",
                "com.sina.weibo.composerinde.ComposerDispatchActivity"
            )
            intent.component = comp
            // ACTION_SEND_MULTIPLE reads EXTRA_STREAM as an ArrayList of Uri, so the single icon
            // goes into a one-element list.
            intent.action = Intent.ACTION_SEND_MULTIPLE
            intent.type = "image/*"
            val uris: ArrayList<Uri> = ArrayList()
            uris.add(getShareIconUri())
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            intent.putExtra(Intent.EXTRA_TEXT, shareContent)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } catch (e: Exception) {
            ctx.toast("未找到手机微博客服端")
        }
    }

    /**
     * Same intent as shareToQQ, but the text carries inviteUrl instead of shareUrl.
     */
    fun inviteQQ() {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(Intent.EXTRA_TEXT, inviteContent)
            intent.type = "text/plain"
            intent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } catch (e: Exception) {
            ctx.toast("未找到手机QQ客服端")
        }
    }

    fun inviteWX() {
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
            intent.putExtra(Intent.EXTRA_TEXT, inviteContent)
            intent.type = "text/plain"
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } catch (e: Exception) {
            ctx.toast("未找到微信客服端")
        }
    }

    /**
     * Writes the icon only when icon.jpg does not exist yet, so later calls reuse the same file
     * even if the app icon changes. If writing fails, the exception is printed and the URI of that
     * path is still returned.
     */
    private fun getShareIconUri(): Uri {
        // externalCacheDir/icon 文件夹
        val dir = File(ctx.externalCacheDir, "icon")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // externalCacheDir/icon/icon.jpg
        val icon = File(dir, "icon.jpg")
        if (!icon.exists()) {
            try {
                // An icon that is not a BitmapDrawable (an adaptive icon, say) is drawn into a
                // bitmap of its own size.
                val drawable = ctx.packageManager.getApplicationIcon(ctx.packageName)
                val bitmap = (drawable as? BitmapDrawable)?.bitmap ?: Bitmap.createBitmap(
                    drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888
                ).also {
                    drawable.setBounds(0, 0, it.width, it.height)
                    drawable.draw(Canvas(it))
                }
                val fos = FileOutputStream(icon)
                // JPEG has no alpha channel, so transparent parts of the icon are not kept in the
                // file.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return Uri.fromFile(icon)
    }
}
