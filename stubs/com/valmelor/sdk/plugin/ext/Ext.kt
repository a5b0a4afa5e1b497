// Stands in for the host SDK: Kotlin helpers of the old plug-in API (extension forms).
// Toasts, images and the clipboard are the `com.valmelor.sdk.plugin.base.ktx` ones.
package com.valmelor.sdk.plugin.ext

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.support.annotation.ColorRes
import android.support.annotation.IdRes
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import com.valmelor.sdk.plugin.base.ktx.loadFormUrl
import com.valmelor.sdk.util.DensityUtils
import com.valmelor.sdk.util.getUriForFile
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.valmelor.sdk.plugin.base.ktx.assertActivityNotDestroy as baseAssertActivityNotDestroy
import com.valmelor.sdk.plugin.base.ktx.toast as baseToast

fun Context.toast(msg: CharSequence?) = baseToast(msg)

fun Fragment.toast(msg: CharSequence?) = baseToast(msg)

fun Fragment.toast(@StringRes res: Int) = baseToast(res)

fun ImageView.loadImage(url: String?) = loadFormUrl(url)

/** [color] is a colour resource. */
fun Activity.setStatusBarColor(@ColorRes color: Int) {
    if (Build.VERSION.SDK_INT >= 21) window.statusBarColor = ContextCompat.getColor(this, color)
}

fun FragmentActivity.replaceFrag(@IdRes containerId: Int, fragment: Fragment, addToBackStack: Boolean) =
    com.valmelor.sdk.plugin.base.ktx.replaceFragment(this, containerId, fragment, addToBackStack)

/** The standard card look: white, 4dp corners, flat. */
fun CardView.setAttrs() {
    setCardBackgroundColor(Color.WHITE)
    radius = DensityUtils.dip2px(4f).toFloat()
    cardElevation = 0f
    preventCornerOverlap = true
}

fun Context.installed(packageName: String): Boolean = try {
    packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

fun Context.openApp(packageName: String) {
    packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

fun Context.startInstall(apk: File) {
    com.valmelor.sdk.plugin.base.ktx.startInstallApp(this, getFileUriCompat(apk))
}

/** "yyyy-MM-dd" to a date. */
fun String.toDate(): Date = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(this)!!

fun Context.dial(phone: String) = com.valmelor.sdk.plugin.base.ktx.dial(this, phone)

fun Context.hasPermissions(perms: Array<String>): Boolean = com.valmelor.sdk.util.hasPermissions(this, perms)

fun Context.getFileUriCompat(file: File): Uri = getUriForFile(file)

fun RecyclerView.findLastVisiblePosition(): Int =
    (layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: RecyclerView.NO_POSITION

fun Context.assertActivityNotDestroy(): Boolean = baseAssertActivityNotDestroy()
