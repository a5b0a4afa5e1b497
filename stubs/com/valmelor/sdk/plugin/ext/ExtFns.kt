// Stands in for the host SDK: Kotlin helpers of the old plug-in API (two-argument and vararg forms).
package com.valmelor.sdk.plugin.ext

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.support.annotation.ColorRes
import android.support.v4.app.Fragment
import android.widget.ImageView
import com.valmelor.sdk.plugin.base.ktx.loadFormUri

fun toast(fragment: Fragment, msg: CharSequence?) = fragment.toast(msg)

fun toast(context: Context, msg: CharSequence?) = context.toast(msg)

fun loadImage(view: ImageView, url: String?) = view.loadImage(url)

fun loadImage(view: ImageView, uri: Uri) = view.loadFormUri(uri)

fun setStatusBarColor(activity: Activity, @ColorRes color: Int) = activity.setStatusBarColor(color)

fun installed(context: Context, packageName: String) = context.installed(packageName)

fun dial(context: Context, phone: String) = context.dial(phone)

fun Context.hasPermissions(vararg perms: String) = hasPermissions(arrayOf(*perms))

/** Opens the gallery; the picked image's Uri comes back in onActivityResult's `data.data`. */
fun startPick(activity: Activity, requestCode: Int) {
    activity.startActivityForResult(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode)
}
