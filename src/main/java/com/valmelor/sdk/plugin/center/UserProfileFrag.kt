/*
 * The profile screen shows the cached nickname, birthday and avatar, and routes taps on its rows
 * to the host or to AlterAvatarAct. Nickname and birthday are filled once, when the view is
 * created. The avatar is loaded on every resume, so it picks up a change after returning from
 * AlterAvatarAct, whose result UserCenterActivity turns into the refresh flag.
 */
package com.valmelor.sdk.plugin.center

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.valmelor.sdk.plugin.PluginCache
import com.valmelor.sdk.plugin.ext.loadImage
import com.valmelor.sdk.plugin.widget.CircleImageView

/**
 * 用户信息
 *
 */
class UserProfileFrag : BaseCenterFrag() {

    companion object {
        fun newInstance(): UserProfileFrag = UserProfileFrag()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.plugin_frag_user_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RelativeLayout>(R.id.alterAvatar).setOnClickListener {
            // activity!! throws if the fragment is detached when the row is tapped. The request
            // code is the one UserCenterActivity.onActivityResult checks.
            AlterAvatarAct.starter(activity!!, UserCenterActivity.RC_ALTER_AVATAR)
        }
        requireView().findViewById<RelativeLayout>(R.id.alterNickname).setOnClickListener {
            centerHost.startAlterNickname()
        }

        requireView().findViewById<RelativeLayout>(R.id.bill).setOnClickListener {
            centerHost.startBill()
        }

        requireView().findViewById<RelativeLayout>(R.id.setBirthday).setOnClickListener {
            centerHost.startSetBirthday()
        }


        // If no profile is cached, both fields keep their layout text. TextUtils.isEmpty is true
        // for null and for "", so both of those show the placeholder.
        PluginCache.getInstance().userProfile?.apply {
            requireView().findViewById<TextView>(R.id.nickname).text =
                if (TextUtils.isEmpty(nickname)) "未设置" else nickname
            requireView().findViewById<TextView>(R.id.userBirthday).text =
                if (TextUtils.isEmpty(birthday)) "未设置" else birthday
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The title is set here, after the host activity has been created.
        centerHost.setCenterTitle(R.string.plugin_title_user_profile)
    }

    override fun onResume() {
        super.onResume()
        // The avatar is reloaded on every resume, not only when the view is created, so it
        // reflects an avatar changed in AlterAvatarAct.
        PluginCache.getInstance().userProfile?.apply {
            loadImage(requireView().findViewById<CircleImageView>(R.id.userAvatar), avatar)
        }
    }


}
