// Stands in for the host SDK: the logged-in user's profile (old and new generations share it).
package com.valmelor.sdk.plugin.bean

import com.google.gson.annotations.SerializedName

class UserProfile(
    @SerializedName("userid") var userId: String = "",
    @SerializedName("sessionid") var sessionId: String = "",
    @SerializedName("username") var username: String? = null,
    @get:JvmName("nicknameValue") @set:JvmName("nicknameValue")
    @SerializedName("nickname") var nickname: String? = null,
    @SerializedName("mobile") var mobile: String = "",
    @SerializedName("birthday") var birthday: String? = null,
    @SerializedName("amount") var balance: String = "0",
    @SerializedName("avatar") var avatar: String? = null,
    /** Real-name verified. */
    @SerializedName("is_auth") var auth: Boolean = false,
    /** 0 = verified, 1 = pending review. */
    @SerializedName("auth_state") var realnameAuthState: Int = -1,
    @SerializedName("age") var age: Int = 0,
    @SerializedName("unread") var unread: Int = 0
) {
    val isAuth get() = auth
    var realnameAuth: Boolean
        get() = auth
        set(value) { auth = value }

    fun getNickname(): String? = nickname
    fun setNickname(value: String?) { nickname = value }
    fun hasBoundMobile(): Boolean = mobile.isNotEmpty()
}
