package com.valmelor.sdk.plugin.center.internal

import com.google.gson.annotations.SerializedName

/**
 * balance, wxServiceName, gotAllAuthGiftsState and jumpWxUrl have no defaults, so every constructor
 * call must supply them. The other fields can be left out.
 */
data class UserProfileExtra(
    /**
     * 是否首次修改密码
     */
    @SerializedName("first_edit_pwd") var isFirstAlterPwd: Boolean = false,
    /**
     * 金额
     */
    @SerializedName("amount") var balance: String,
    /**
     * wx客服号
     */
    @SerializedName("service_weixin")
    var wxServiceName: String,
    /**
     * wx客服图片
     */
    @SerializedName("service_photo")
    var wxServiceAvatar: String? = null,
    /**
     * =1 表示已领取所有认证礼包
     */
    @SerializedName("gift_red_flag")
    var gotAllAuthGiftsState: Int,
    /**
     * 跳转wx的url
     */
    @SerializedName("wx_url")
    var jumpWxUrl: String?,
) {
    /**
     * 是否已领取所有认证礼包
     */
    val hasGotAllAuthGifts get() = gotAllAuthGiftsState == 1
}
