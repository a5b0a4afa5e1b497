// Stands in for the host SDK: a message of the user's message box (Personal/message).
package com.valmelor.sdk.plugin.bean

import com.google.gson.annotations.SerializedName

class Message(
    @SerializedName("id") val id: String = "",
    @SerializedName("title") val title: String? = null,
    @SerializedName("intro") val intro: String? = null,
    @SerializedName("content") val content: String = "",
    /** Seconds. */
    @SerializedName("addtime") val date: Int = 0,
    @SerializedName("is_read") val isRead: Boolean = false
)
