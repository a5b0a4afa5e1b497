/*
 * Defines what the user center host must provide: title control, a custom title-bar view, the
 * members of LoadIndicatorView, and navigation to each center screen or activity. The center's
 * fragments call these methods instead of switching screens themselves.
 */
package com.valmelor.sdk.plugin.center

import android.view.View

import com.valmelor.sdk.plugin.base.ui.LoadIndicatorView
import com.valmelor.sdk.plugin.center.internal.Message

interface UserCenterHost : LoadIndicatorView {

    fun setCenterTitle(title: String?)

    fun setCenterTitle(res: Int)

    fun addTitleBarCustomView(view: View)

    fun removeTitleBarCustomView()

    fun showMessageDetail(message: Message)

    fun showAccountSecurityFragment()

    fun showAlterNicknameFragment()

    fun showBindMobileFragment(action: Int)

    fun showAlterPasswordFragment()

    fun startFeedbackActivity()

    fun showAboutUsFragment()

    fun startGiftsActivity()

    fun startRecommendGamesActivity()

    fun showInvitationFragment()

    fun showFreeStuffFragment()

    fun showUserProfileFragment()

    fun showBillFragment()

    fun showSetBirthdayFragment()

    fun showMessagesFragment()

    fun showContactServiceFragment()

    /**
     * fromSecurity defaults to false when callers omit it.
     */
    fun showRealnameAuth(fromSecurity: Boolean = false)

    fun startComplaintActivity()
}
