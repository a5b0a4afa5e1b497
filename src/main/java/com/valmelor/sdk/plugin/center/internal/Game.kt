/*
 * Holds one recommended game read by Gson from the JSON keys named in each SerializedName
 * annotation; identity rests only on package name and download URL, so entries differing just in
 * name, icon, intro, count or size compare equal.
 */
package com.valmelor.sdk.plugin.center.internal

import com.google.gson.annotations.SerializedName

/**
 * 推荐游戏
 */
internal data class Game(
        @SerializedName("game") var name: String,
        @SerializedName("init_package") var packageName: String,
        @SerializedName("pic") var icon: String,
        @SerializedName("instru") var intro: String,
        @SerializedName("downurl") var url: String,
        @SerializedName("download_count") var downloadCount: Int = 0,
        @SerializedName("size") var size: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Game
        if (packageName != other.packageName) return false
        if (url != other.url) return false
        return true
    }

    /**
     * Mixes the same two fields that equals checks, so any two equal games always produce the same
     * hash.
     */
    override fun hashCode(): Int {
        var result = packageName.hashCode()
        result = 31 * result + url.hashCode()
        return result
    }
}
