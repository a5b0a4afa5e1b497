/*
 * Holds one entry's position plus drawable and string resource ids.
 */
package com.valmelor.sdk.plugin.center

import android.support.annotation.DrawableRes
import android.support.annotation.StringRes

data class CenterFunc(val position: Int, @DrawableRes val icon: Int, @StringRes val str: Int)
