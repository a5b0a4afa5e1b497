// Stands in for the host SDK: the ad of the exit dialog (Personal/exitAd).
package com.valmelor.sdk.plugin.bean

import com.google.gson.annotations.SerializedName

class ExitAd(
    @SerializedName("appid") val appId: String? = null,
    @SerializedName("href") val href: String? = null,
    @SerializedName("image") val image: String? = null
)
