// Stands in for the host SDK: a recommended game (Personal/recommend_in_app).
package com.valmelor.sdk.plugin.bean

import com.google.gson.annotations.SerializedName

class Game(
    @SerializedName("game") val name: String = "",
    @SerializedName("init_package") val packageName: String = "",
    @SerializedName("pic") val icon: String? = null,
    @SerializedName("instru") val intro: String? = null,
    @SerializedName("downurl") val src: String = "",
    @SerializedName("download_count") val downloadCount: Int = 0,
    @SerializedName("size") val size: String = ""
)
