package com.valmelor.sdk.plugin.center.internal

import com.google.gson.annotations.SerializedName

/**
 * 消息
 */
data class Message(
    @SerializedName("id") var id: String,
    @SerializedName("title") var title: String?,
    /**
     * 摘要
     */
    @SerializedName("intro") var intro: String?,
    /**
     * 正文（HTML）
     */
    @SerializedName("content") var content: String,
    /**
     * 发送时间，单位秒
     */
    @SerializedName("addtime") var date: Int = 0,
    @SerializedName("is_read") var isRead: Boolean = false
)
