/*
 * Shows the account security screen, with rows for changing the password, identity verification
 * and the bound mobile number. onViewCreated first wires each row to a centerHost action. It then
 * reads the cached user profile to choose between binding and altering the mobile, and to fill and
 * color the status labels. If the profile is null, none of those labels change and the mobile row
 * keeps the bind action.
 */
package com.valmelor.sdk.plugin.center

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.valmelor.sdk.plugin.PluginCache

class AccountSafeFrag : BaseCenterFrag() {
    /**
     * The mobile row's click handler reads this value. It starts as ACTION_BIND and switches to
     * ACTION_ALTER when the cached profile has a mobile number.
     */
    private var mAction = ACTION_BIND

    companion object {
        fun newInstance(): AccountSafeFrag = AccountSafeFrag()
        private const val ACTION_BIND = 1
        private const val ACTION_ALTER = 2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.plugin_frag_account_safe, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getView().run {
            findViewById<RelativeLayout>(R.id.alterPwd).setOnClickListener {
                centerHost.startAlterPwd()
            }
            findViewById<RelativeLayout>(R.id.auth).setOnClickListener {
                centerHost.startAuth(true)
            }
            findViewById<RelativeLayout>(R.id.bindMobile).setOnClickListener {
                // mAction is read when the row is clicked, not when the listener is set, so the
                // switch made further down still applies.
                centerHost.startBindMobile(mAction)
            }
            val userProfile = PluginCache.getInstance().getUserProfile()
            userProfile?.run {
                if (!TextUtils.isEmpty(mobile)) {
                    mAction = ACTION_ALTER
                    findViewById<TextView>(R.id.mobile_action_text).setText(getString(R.string.plugin_center_alter_mobile_num))
                }
                // Mask the middle digits of the bound mobile number
                findViewById<TextView>(R.id.mobile).text = if (TextUtils.isEmpty(userProfile.mobile)) "去绑定" else userProfile.mobile?.replaceRange(3, 7, "****")
                // An unbound number shows in red. The masking above replaces indices 3 through 6,
                // so 13812345678 is shown as 138****5678.
                findViewById<TextView>(R.id.mobile).setTextColor(if (TextUtils.isEmpty(userProfile.mobile))
                    ContextCompat.getColor(activity, android.R.color.holo_red_light)
                else
                    ContextCompat.getColor(activity, R.color.plugin_text_color_secondary))
                // The same red-versus-secondary coloring marks whether the profile is verified.
                findViewById<TextView>(R.id.idNum).text = if (isAuth) "已认证" else "去认证"
                findViewById<TextView>(R.id.idNum).setTextColor(if (isAuth)
                    ContextCompat.getColor(activity, R.color.plugin_text_color_secondary)
                else
                    ContextCompat.getColor(activity, android.R.color.holo_red_light))
                // Once the profile is verified the auth row is disabled, so startAuth can only be
                // reached from an unverified profile.
                findViewById<RelativeLayout>(R.id.auth).isEnabled = !isAuth
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        centerHost.setCenterTitle(R.string.plugin_func_account_safe)
    }
}
