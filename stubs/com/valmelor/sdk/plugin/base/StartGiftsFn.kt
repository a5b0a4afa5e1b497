// Stands in for the host SDK: opens the plug-in's gift screen (two-argument form).
package com.valmelor.sdk.plugin.base

import android.app.Activity

fun startGiftsActivity(activity: Activity) = activity.startGiftsActivity()
