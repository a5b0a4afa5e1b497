// Stands in for the host SDK: Kotlin helpers of the plug-in base library (plain function forms).
package com.valmelor.sdk.plugin.base.ktx

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.support.annotation.IdRes
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.widget.ImageView

fun toast(context: Context, msg: String?) = context.toast(msg)

fun copyText(context: Context, text: String) = context.copyText(text)

fun loadFormUrl(view: ImageView, url: String?) = view.loadFormUrl(url)

fun loadFormUrl(view: ImageView, url: String?, placeholder: Drawable?, error: Drawable?) =
    view.loadFormUrl(url, placeholder, error)

fun dial(context: Context, phone: String) {
    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

fun replaceFragment(activity: FragmentActivity, @IdRes containerId: Int, fragment: Fragment, addToBackStack: Boolean) {
    val transaction = activity.supportFragmentManager.beginTransaction().replace(containerId, fragment)
    if (addToBackStack) transaction.addToBackStack(null)
    transaction.commit()
}

fun startInstallApp(context: Context, uri: Uri) {
    context.startActivity(
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    )
}
