/*
 * Declares the navigation and screen-chrome calls that center fragments make on their host, on top
 * of LoadIndicatorView. Fragments such as ContactServiceFrag and FreeStuffFrag reach it through
 * centerHost to open sibling screens and set the shared title.
 */
package com.valmelor.sdk.plugin.center

import android.support.annotation.StringRes
import android.view.View

import com.valmelor.sdk.plugin.LoadIndicatorView
import com.valmelor.sdk.plugin.bean.Message

interface CenterHost: LoadIndicatorView {

    fun startAboutUs()
    fun startMessage()
    fun startUserProfile()
    fun startAlterNickname()
    fun startSetBirthday()
    fun startAuth(fromSafe: Boolean = false)
    fun startBindMobile(action: Int)
    fun startGiftBag()
    fun startService()
    fun startAlterPwd()
    fun startBill()
    fun startRecommend()
    fun startFreeStuff()
    fun startAccountSafe()

    fun startFeedback()
    fun startComplaint()

    fun startMessageDetail(message: Message)

    fun startInvite()


    fun setCenterTitle(title: String?)
    /**
     * Overloads let callers pass either a literal title, which may be null, or a string resource
     * id, as both fragments here do.
     */
    fun setCenterTitle(@StringRes res: Int)

    fun removeCustomView()
    fun addCustomView(view: View)

    fun forceRefreshAmount(): Boolean

    fun refreshAmount(refresh: Boolean)
}
