// Stands in for the host SDK: real-name and mobile-binding state of the logged-in user, and the
// validators that check input and toast what is wrong.
package com.valmelor.sdk.plugin.base

import android.content.Context
import android.graphics.Color
import com.google.gson.JsonObject
import com.valmelor.sdk.plugin.base.ktx.toast

enum class RealnameAuthState { NONE, SUCCESS, PROCESSING }

val userRealnameAuthState: RealnameAuthState
    get() {
        val user = PluginCache.userProfile
        return when {
            user.realnameAuth -> RealnameAuthState.SUCCESS
            user.realnameAuthState == 1 -> RealnameAuthState.PROCESSING
            else -> RealnameAuthState.NONE
        }
    }

val realnameAuthStateText: CharSequence
    get() = when (userRealnameAuthState) {
        RealnameAuthState.NONE -> "未实名"
        RealnameAuthState.SUCCESS -> "已实名"
        RealnameAuthState.PROCESSING -> "认证中"
    }

val realnameAuthStateTextColor: Int
    get() = if (userRealnameAuthState == RealnameAuthState.NONE) COLOR_TODO else COLOR_DONE

val cellPhoneBindStateText: CharSequence
    get() = if (PluginCache.userProfile.hasBoundMobile()) "已绑定" else "未绑定"

val cellPhoneBindStateTextColor: Int
    get() = if (PluginCache.userProfile.hasBoundMobile()) COLOR_DONE else COLOR_TODO

private val COLOR_TODO = Color.parseColor("#FF5722")
private val COLOR_DONE = Color.parseColor("#999999")

fun isAccountSecurityBadgeVisible(): Boolean =
    !PluginCache.userProfile.hasBoundMobile() || userRealnameAuthState == RealnameAuthState.NONE

/** True while binding or verifying still earns a gift: the cached extra profile's "gift_red_flag" is not 1. */
fun hasAuthenticationGift(): Boolean {
    val extra = PluginCache.get("USER_PROFILE_EXTRA", JsonObject::class.java) ?: return false
    val flag = extra.get("gift_red_flag") ?: return false
    return flag.asInt != 1
}

val submitRealnameAuthButtonText: String
    get() = if (hasAuthenticationGift()) "提交领取礼包" else "提交"

private val ID_CARD_18 = Regex("^[1-9]\\d{5}(18|19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}[0-9Xx]$")

fun String.isIDCard18(): Boolean = ID_CARD_18.matches(this)

fun validateMobileNum(ctx: Context, mobile: String): Boolean {
    val msg = when {
        mobile.isEmpty() -> "请输入手机号"
        !mobile.matches(Regex("^1\\d{10}$")) -> "请输入正确的手机号"
        else -> return true
    }
    ctx.toast(msg)
    return false
}

fun validateSMSCode(ctx: Context, code: String): Boolean {
    val msg = when {
        code.isEmpty() -> "请输入验证码"
        !code.matches(Regex("^\\d{4,6}$")) -> "请输入正确的验证码"
        else -> return true
    }
    ctx.toast(msg)
    return false
}
