/*
 * Shows the user's profile from PluginCache and links to the screens that change it. Nickname and
 * birthday labels are filled when the view is created, while the avatar is reloaded in every
 * onResume. The avatar row starts AlterAvatarActivity; the nickname, bill and birthday rows ask
 * the host to show the matching fragment.
 */
package com.valmelor.sdk.plugin.center

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.valmelor.sdk.plugin.base.PluginCache
import com.valmelor.sdk.plugin.base.ktx.loadFormUrl
import com.valmelor.sdk.plugin.base.ktx.requireActivity

class UserProfileFragment : BaseCenterFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val nickname: TextView = view.findViewById(R.id.nickname)
        val birthday: TextView = view.findViewById(R.id.birthday)
        // Empty or null values show a placeholder label instead of a blank field.
        PluginCache.userProfile.let { profile ->
            nickname.text = if (TextUtils.isEmpty(profile.nickname)) "未设置" else profile.nickname
            birthday.text = if (TextUtils.isEmpty(profile.birthday)) "未设置" else profile.birthday
        }

        view.findViewById<View>(R.id.alter_avatar).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                AlterAvatarActivity.starter(requireActivity())
            }
        })

        view.findViewById<View>(R.id.alter_nickname).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                hostImpl.showAlterNicknameFragment()
            }
        })

        view.findViewById<View>(R.id.bill).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                hostImpl.showBillFragment()
            }
        })

        // SetBirthdayFragment writes the new date back to PluginCache on success, which these
        // labels read.
        view.findViewById<View>(R.id.set_birthday).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                hostImpl.showSetBirthdayFragment()
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        userCenterHost.setCenterTitle(R.string.title_user_profile)
    }

    /**
     * Runs on every resume, so the avatar reflects whatever PluginCache holds when this screen
     * returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        val userProfile = PluginCache.userProfile
        view?.let { view ->
            val avatar: ImageView? = view.findViewById(R.id.avatar)
            avatar?.loadFormUrl(userProfile.avatar)
        }
    }

    companion object {

        /**
         * Takes no arguments; all content comes from PluginCache.
         */
        fun newInstance(): UserProfileFragment {
            val fragment = UserProfileFragment()
            return fragment
        }
    }
}
