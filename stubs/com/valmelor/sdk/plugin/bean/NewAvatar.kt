// Stands in for the host SDK: the URL of an uploaded avatar (Personal/up_header_photo).
package com.valmelor.sdk.plugin.bean

import com.google.gson.annotations.SerializedName

class NewAvatar(@SerializedName("url") val url: String = "")
