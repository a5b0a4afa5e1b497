/*
 * Base for user-center fragments that keeps the attached activity as a UserCenterHost, read
 * through userCenterHost or hostImpl.
 */
package com.valmelor.sdk.plugin.center

import android.content.Context
import com.valmelor.sdk.plugin.base.ui.BaseFragment

open class BaseCenterFragment : BaseFragment() {

    private lateinit var mUserCenterHost: UserCenterHost

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the activity is not a UserCenterHost, the field stays uninitialized and reading
        // userCenterHost throws.
        if (context is UserCenterHost) {
            mUserCenterHost = context
        }
    }

    public val userCenterHost: UserCenterHost
        get() = mUserCenterHost

}

val BaseCenterFragment.hostImpl: UserCenterHost get() = userCenterHost
