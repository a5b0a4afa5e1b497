// Stands in for the host SDK: opens the plug-in's gift screen (extension form).
package com.valmelor.sdk.plugin.base

import android.app.Activity
import android.content.Intent

/** The plug-in's gift screen, named by class as the host names the plug-in's activities. */
internal const val GIFTS_ACTIVITY = "com.valmelor.sdk.plugin.center.gift.GiftBagAct"

fun Activity.startGiftsActivity() {
    startActivity(Intent().setClassName(this, GIFTS_ACTIVITY))
}
