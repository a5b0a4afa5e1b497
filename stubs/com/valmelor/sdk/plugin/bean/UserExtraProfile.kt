// Stands in for the host SDK: the extra profile of the user center (Personal/personalCenter).
package com.valmelor.sdk.plugin.bean

import com.google.gson.annotations.SerializedName

class UserExtraProfile(
    @SerializedName("first_edit_pwd") val isFirstAlterPwd: Boolean = false,
    @SerializedName("amount") val amount: String = "0",
    @SerializedName("service_weixin") val wxServiceName: String = "",
    @SerializedName("service_photo") val wxServiceAvatar: String? = null,
    @SerializedName("service_qq") val qqServiceNum: String? = null
)
