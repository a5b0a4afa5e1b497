/*
 * Builds the account security screen from the cached user profile, with three rows: a mobile row
 * that offers binding or changing the number, a realname row and a password row. onViewCreated
 * reads PluginCache.userProfile once and picks the mobile action and label from it. State texts
 * and colors come from package-level values in the base package. Each row's click hands off to
 * hostImpl, and onActivityCreated sets the center title.
 */
package com.valmelor.sdk.plugin.center

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valmelor.sdk.plugin.base.PluginCache
import com.valmelor.sdk.plugin.base.RealnameAuthState
import com.valmelor.sdk.plugin.base.cellPhoneBindStateText
import com.valmelor.sdk.plugin.base.cellPhoneBindStateTextColor
import com.valmelor.sdk.plugin.base.realnameAuthStateText
import com.valmelor.sdk.plugin.base.realnameAuthStateTextColor
import com.valmelor.sdk.plugin.base.userRealnameAuthState

class AccountSecurityFragment : BaseCenterFragment() {

    /**
     * This is the action code passed to showBindMobileFragment. It starts as ACTION_BIND and is
     * recomputed on every onViewCreated, so a recreated view reflects the profile's current
     * binding.
     */
    private var mAction = ACTION_BIND

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater
        .inflate(R.layout.fragment_account_security, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val userProfile = PluginCache.userProfile
        mAction = if (userProfile.hasBoundMobile()) {
            ACTION_ALTER
        } else {
            ACTION_BIND
        }

        val startBindOrAlterMobile: View = view.findViewById(R.id.start_bind_or_alter_mobile)
        val mobileActionText: TextView = view.findViewById(R.id.mobile_action_text)
        val mobileBindState: TextView = view.findViewById(R.id.mobile_bind_state)
        // This uses the same hasBoundMobile check as mAction, so "修改手机" always pairs with
        // ACTION_ALTER and "绑定手机" with ACTION_BIND.
        mobileActionText.text = when (userProfile.hasBoundMobile()) {
            true -> "修改手机"
            false -> "绑定手机"
        }
        mobileBindState.text = cellPhoneBindStateText
        mobileBindState.setTextColor(cellPhoneBindStateTextColor)

        val startRealnameAuth: View = view.findViewById(R.id.start_realname_auth)
        val realnameAuthState: TextView = view.findViewById(R.id.realname_auth_state)
        // The realname row is clickable only while the state is NONE. Any other state disables it,
        // but its state text is still shown.
        startRealnameAuth.isEnabled = userRealnameAuthState == RealnameAuthState.NONE
        realnameAuthState.text = realnameAuthStateText
        realnameAuthState.setTextColor(realnameAuthStateTextColor)
        startBindOrAlterMobile.setOnClickListener {
            hostImpl.showBindMobileFragment(mAction)
        }
        startRealnameAuth.setOnClickListener {
            hostImpl.showRealnameAuth(true)
        }
        view.findViewById<View>(R.id.alter_password).setOnClickListener {
            hostImpl.showAlterPasswordFragment()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        hostImpl.setCenterTitle(R.string.features_account_safe)
    }

    companion object {

        private const val ACTION_BIND = 1
        private const val ACTION_ALTER = 2

        fun newInstance(): AccountSecurityFragment {
            return AccountSecurityFragment()
        }
    }
}
