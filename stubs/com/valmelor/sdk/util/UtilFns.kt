// Stands in for the host SDK: plain-function forms of its utilities.
package com.valmelor.sdk.util

import android.content.Context

fun getAppName(context: Context): CharSequence = context.getAppName()

fun isNotNullOrEmpty(text: CharSequence?): Boolean = text.isNotNullOrEmpty()
