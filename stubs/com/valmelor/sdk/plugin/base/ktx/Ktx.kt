// Stands in for the host SDK: Kotlin helpers of the plug-in base library (extension forms).
package com.valmelor.sdk.plugin.base.ktx

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.Glide

fun Context.toast(msg: CharSequence?) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

fun Fragment.toast(msg: CharSequence?) {
    context?.toast(msg)
}

fun Fragment.toast(@StringRes res: Int) {
    context?.let { it.toast(it.getString(res)) }
}

fun Fragment.requireContext(): Context =
    context ?: throw IllegalStateException("Fragment $this not attached to a context.")

fun Fragment.requireActivity(): FragmentActivity =
    activity ?: throw IllegalStateException("Fragment $this not attached to an activity.")

/** With no picture the view keeps what its layout shows (the placeholder). */
fun ImageView.loadFormUrl(url: String?) {
    if (!url.isNullOrEmpty()) Glide.with(context).load(url).into(this)
}

fun ImageView.loadFormUrl(url: String?, placeholder: Drawable?, error: Drawable?) {
    Glide.with(context).load(url).placeholder(placeholder).error(error).into(this)
}

fun ImageView.loadFormUri(uri: Uri) {
    Glide.with(context).load(uri).into(this)
}

fun Context.copyText(text: String?) {
    (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip = ClipData.newPlainText(null, text)
}

fun Uri.toBytes(ctx: Context): ByteArray? = try {
    ctx.contentResolver.openInputStream(this)?.use { it.readBytes() }
} catch (e: Exception) {
    null
}

/** False when the context is an activity that is finishing or destroyed (Glide must not load into it). */
fun Context.assertActivityNotDestroy(): Boolean = this !is Activity || !(isFinishing || isDestroyed)
