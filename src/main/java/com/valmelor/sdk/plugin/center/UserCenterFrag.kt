/*
 * Shows a user-center screen. It wires taps on the avatar, mobile, account-switch, auto-login and
 * floater controls, and builds a paged function panel with indicator dots and two service-number
 * views. After the activity exists, it sets the title and fills account, masked mobile, coloured
 * balance and avatar from the cached user profile. It then gets the extra profile either from
 * PluginCache or from PluginApi. A successful response updates the cached balance, stores the
 * profile under KEY_USER_EXTRA_PROFILE and redraws the service views; on a forced refresh it also
 * refills the user info.
 */
package com.valmelor.sdk.plugin.center

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.valmelor.sdk.bean.BaseResponse
import com.valmelor.sdk.plugin.center.ItemActionHandler
import com.valmelor.sdk.plugin.PluginCache
import com.valmelor.sdk.plugin.Prefs
import com.valmelor.sdk.plugin.SDK
import com.valmelor.sdk.plugin.api.PluginApi
import com.valmelor.sdk.plugin.bean.UserExtraProfile
import com.valmelor.sdk.plugin.center.adapter.PanelPageAdapter
import com.valmelor.sdk.plugin.ctx
import com.valmelor.sdk.plugin.ext.loadImage
import com.valmelor.sdk.plugin.ext.toast
import com.valmelor.sdk.plugin.firstAlterPwd
import com.valmelor.sdk.plugin.widget.CircleImageView
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserCenterFrag : BaseCenterFrag() {

    companion object {
        private const val TAG = "UserCenterFrag"

        /**
         * Fallback returned by getSDKVersion whenever the reflective lookup throws.
         */
        private const val LAST_SDK_VERSION = "6.1.2"

        /**
         * Cache key read by loadUserExtraProfile to skip the network, and written there after a
         * successful response.
         */
        const val KEY_USER_EXTRA_PROFILE = "USER_EXTRA_PROFILE"

        fun newInstance() = UserCenterFrag()
    }

    /**
     * Starts true for every new instance; only the floater switch below changes it, and the
     * checkbox is set from it when the view is created.
     */
    private var mFloaterShowing = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.plugin_frag_center, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read once here; the avatar and mobile listeners test this captured reference, so they do
        // nothing if the profile was null when the view was created.
        val userProfile = PluginCache.getInstance().userProfile
        getView()!!.findViewById<CircleImageView>(R.id.userAvatar).setOnClickListener {
            if (userProfile != null && !userProfile.isAuth) {
                centerHost.startAuth()
            }
        }
        getView()!!.findViewById<TextView>(R.id.userMobile).setOnClickListener {
            // The tap starts mobile binding only while the profile has no mobile; the argument 1
            // is passed through unchanged.
            if (userProfile != null && userProfile.mobile.isNullOrEmpty()) {
                centerHost.startBindMobile(1)
            }
        }
        getView()!!.findViewById<TextView>(R.id.switchAccount).setOnClickListener {
            val dialog = LogoutDialog.newInstance()
            dialog.show(requireActivity().supportFragmentManager)
        }
        getView()!!.findViewById<CheckBox>(R.id.auto_login_cb).run {
            // With no stored AUTO_LOGIN value the box shows checked.
            isChecked = Prefs.prefs.getBoolean("AUTO_LOGIN", true)
        }
        getView()!!.findViewById<LinearLayout>(R.id.auto_login_switch).setOnClickListener {
            // Toggle first, then persist: reading isChecked after the toggle stores the new state
            // rather than the old one.
            getView()!!.findViewById<CheckBox>(R.id.auto_login_cb).toggle()
            Prefs.put("AUTO_LOGIN", getView()!!.findViewById<CheckBox>(R.id.auto_login_cb).isChecked)
        }

        getView()!!.findViewById<CheckBox>(R.id.floater_cb).run {
            isChecked = mFloaterShowing
        }
        getView()!!.findViewById<LinearLayout>(R.id.floater_switch).setOnClickListener {
            getView()!!.findViewById<CheckBox>(R.id.floater_cb).toggle()
            mFloaterShowing = getView()!!.findViewById<CheckBox>(R.id.floater_cb).isChecked
            // floaterToggle takes no argument, so mFloaterShowing and the checkbox are this
            // screen's only record of which way it flipped.
            SDK.floaterToggle()
        }

        getView()!!.findViewById<TextView>(R.id.plugin_version).run {
            text = getString(R.string.plugin_fmt_version, getSDKVersion())
        }

        val orientation = resources.configuration.orientation
        // The orientation is read when the view is created and handed to the adapter.
        val adapter = PanelPageAdapter(orientation)
        adapter.setItemActionHandler(object : ItemActionHandler<CenterFunc> {
            override fun onItemClick(item: CenterFunc, position: Int) {
                handlePanelItemClick(item)
            }
        })
        getView()!!.findViewById<ViewPager>(R.id.pc_panel_pager).run {
            setAdapter(adapter)
            val indicators = getView()!!.findViewById<LinearLayout>(R.id.pc_panel_pager_indicators)
            // The disabled dot marks the current page, which matches the rule in onPageSelected;
            // page 0 is current on first display.
            indicators.getChildAt(0).isEnabled = false
        }
        getView()!!.findViewById<ViewPager>(R.id.pc_panel_pager).addOnPageChangeListener(object :
            ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                val indicators = getView()!!.findViewById<LinearLayout>(R.id.pc_panel_pager_indicators)
                for (i in 0 until indicators.childCount) {
                    // Example: with three dots and position 1, dot 0 is enabled, dot 1 disabled
                    // and dot 2 enabled.
                    indicators.getChildAt(i).isEnabled = position != i
                }
            }
        })
        val wx = view.findViewById<TextView>(R.id.plugin_center_wx_service_number)
        wx.setOnClickListener {
            val text = wx.text
            val scm = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the number exactly as displayed, which handleUserExtraProfile may have
            // replaced, as plain text with no label.
            val cd = ClipData.newPlainText(null, text)
            scm.setPrimaryClip(cd)
            toast("号码已复制到剪切板")
        }
        val qqService = view.findViewById<TextView>(R.id.plugin_center_qq_service_number)
        qqService.setOnClickListener {
            val qq = qqService.text
            val url = "mqq://im/chat?chat_type=crm&uin=$qq"
            // startActivity throws when no app handles the mqq scheme; the catch swallows it, so
            // the tap then does nothing.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (_: Exception) {
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Order matters: local info is drawn from the cache first, then the extra-profile load may
        // redraw it after a forced refresh.
        centerHost.setCenterTitle(R.string.plugin_title_user_center)
        setupUserInfo()
        loadUserExtraProfile()
    }

    private fun setupUserInfo() {
        val user = PluginCache.getInstance().userProfile
        if (user != null) {
            // Uses the username, or the mobile when the username is null or empty.
            val account: String? = if (TextUtils.isEmpty(user.username)) {
                "${user.mobile}"
            } else {
                "${user.username}"
            }
            getView()!!.findViewById<TextView>(R.id.userAccount).run {
                text = getString(R.string.plugin_fmt_account, account)
            }
            if (user.mobile.isNullOrEmpty()) {
                val originalMobileStr = getString(R.string.plugin_fmt_mobile, getString(R.string.plugin_mobile_null))
                val color = ForegroundColorSpan(Color.RED)
                val mobileStr = SpannableStringBuilder(originalMobileStr).apply {
                    // The span starts at index 3, so the first three characters of the formatted
                    // text keep the default colour and the rest turns red.
                    setSpan(color, 3, originalMobileStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                getView()!!.findViewById<TextView>(R.id.userMobile).run {
                    text = mobileStr
                }
            } else {
                getView()!!.findViewById<TextView>(R.id.userMobile).run {
                    // Masks indices 3 to 6, e.g. "13812345678" becomes "138****5678".
                    text = getString(R.string.plugin_fmt_mobile,
                        user.mobile.replaceRange(3, 7, "****"))
                }
            }
            val originalBalanceStr = getString(R.string.plugin_fmt_balance, user.balance)
            val balanceColor = ForegroundColorSpan(ContextCompat.getColor(requireActivity(), R.color.plugin_color_accent))
            // Same index-3 split as the empty-mobile text, coloured with the accent colour instead
            // of red.
            val balanceStr = SpannableStringBuilder(originalBalanceStr).apply { setSpan(balanceColor, 3, originalBalanceStr.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
            getView()!!.findViewById<TextView>(R.id.userBalance).run {
                text = balanceStr
            }
            getView()!!.findViewById<CircleImageView>(R.id.userAvatar).loadImage(user.avatar)
            getView()!!.findViewById<TextView>(R.id.haveIdentity).run {
                // The identity hint shows only while the user is not authenticated.
                visibility = if (!user.isAuth) View.VISIBLE else View.GONE
            }
        }
    }

    private fun loadUserExtraProfile() {
        // A forced refresh bypasses the cache even when it holds a profile.
        val forceRefresh = centerHost.forceRefreshAmount()
        val cachedData = PluginCache.getInstance().get(KEY_USER_EXTRA_PROFILE) as UserExtraProfile?
        if (!forceRefresh && cachedData != null) {
            handleUserExtraProfile(cachedData)
        } else {
            val call = PluginApi.service().getUserExtraProfile()
            manageCall(call)
            call.enqueue(object : Callback<BaseResponse<UserExtraProfile>> {
                override fun onResponse(
                    call: Call<BaseResponse<UserExtraProfile>>,
                    response: Response<BaseResponse<UserExtraProfile>>
                ) {
                    // A cancelled call produces no toast and no view changes.
                    if (!call.isCanceled) {
                        if (response.isSuccessful) {
                            val res = response.body()
                            // An HTTP success with no body gets the same message as a connection
                            // failure.
                            if (res == null) {
                                ctx.toast("网络连接失败，请稍后重试。")
                            } else {
                                // Only code 0 counts as success; any other code shows the server's
                                // errorMsg.
                                if (res.code != 0) {
                                    ctx.toast(res.errorMsg)
                                } else {
                                    res.data.let { data ->
                                        centerHost.refreshAmount(false)
                                        firstAlterPwd = data.isFirstAlterPwd
                                        PluginCache.getInstance().userProfile?.let { user ->
                                            user.balance = data.amount
                                        }
                                        PluginCache.getInstance().put(KEY_USER_EXTRA_PROFILE, data)
                                        handleUserExtraProfile(data)
                                        // setupUserInfo runs again only on a forced refresh; on a
                                        // plain cache miss the new balance goes into the cache but
                                        // is not redrawn here.
                                        if (forceRefresh) {
                                            setupUserInfo()
                                        }
                                    }
                                }
                            }
                        } else {
                            // Reached for non-2xx HTTP responses.
                            ctx.toast("服务器不稳定，请稍后重试。")
                        }
                    }
                }

                override fun onFailure(call: Call<BaseResponse<UserExtraProfile>>, t: Throwable) {
                    t.printStackTrace()
                    if (!call.isCanceled) {
                        // Timeouts get their own message; every other failure shares the generic
                        // one.
                        if (t is SocketTimeoutException) {
                            ctx.toast("网络连接超时，请稍后重试。")
                        } else {
                            ctx.toast("网络连接失败，请稍后重试。")
                        }
                    }
                }
            })
        }
    }

    private fun handleUserExtraProfile(profile: UserExtraProfile) {
        // view is null if the response arrives after the view is destroyed, and then nothing is
        // updated.
        view?.run {
            val wxIcon = findViewById<ImageView>(R.id.plugin_center_wx_service_avatar)
            val wxTitle = findViewById<TextView>(R.id.plugin_center_wx_service_title)
            val wxNumber = findViewById<TextView>(R.id.plugin_center_wx_service_number)
            val wxLabel = findViewById<TextView>(R.id.plugin_center_wx_service_number_label)
            val qqNumber = findViewById<TextView>(R.id.plugin_center_qq_service_number)
            // A null QQ number leaves the text already in the layout.
            if(profile.qqServiceNum != null){
                qqNumber.text = profile.qqServiceNum
            }
            // With the name "valmelor_game" the WeChat views keep their layout defaults. Any other
            // name sets the title, number and label, and the avatar image is fetched only in
            // landscape.
            if (profile.wxServiceName != "valmelor_game") {
                if (isLand()){
                    // The same landscape drawable serves as placeholder and error image, so a
                    // failed load still shows an icon.
                    Glide.with(this@UserCenterFrag)
                        .load(profile.wxServiceAvatar)
                        .placeholder(R.drawable.plugin_center_ic_service_wx_pro_land)
                        .error(R.drawable.plugin_center_ic_service_wx_pro_land)
                        .into(wxIcon)
                }
                wxTitle.text = getString(R.string.plugin_center_wx_service)
                wxNumber.text = profile.wxServiceName
                wxLabel.text = getString(R.string.plugin_center_wx_service_number_label)
            }
        }
    }

    private fun handlePanelItemClick(func: CenterFunc) {
        // Dispatches on func.position, not on the adapter position; values outside 1 to 10 are
        // ignored.
        when (func.position) {
            1 -> {
                centerHost.startGiftBag()
            }
            2 -> {
                centerHost.startMessage()
            }
            3 -> {
                centerHost.startFreeStuff()
            }
            4 -> {
                centerHost.startUserProfile()
            }
            5 -> {
                centerHost.startAccountSafe()
            }
            6 -> {
                centerHost.startService()
            }
            7 -> {
                centerHost.startBill()
            }
            8 -> {
                centerHost.startInvite()
            }
            9 -> {
                centerHost.startRecommend()
            }
            10 -> {
                centerHost.startAboutUs()
            }
            else -> {
            }
        }
    }

    private fun getSDKVersion(): String {
        // Any failure (class missing, method missing, or a result that is not a String and fails
        // the cast) is caught, and LAST_SDK_VERSION is returned.
        return try {
            // 获取全路径类名
            val className = "com.valmelor.sdk.KYSDKVersion"
            // 利用反射获取 className 的 Class 对象
            val clazz = Class.forName(className)
            // 获取一个名为 getSDKVersion 的方法（注意是字符串）
            val method = clazz.getMethod("getSDKVersion")
            // 执行反射方法，失败时使用内置的版本号
            method.invoke(clazz) as String
        } catch (e: Exception) {
            e.printStackTrace()
            LAST_SDK_VERSION
        }
    }


    private fun isLand(): Boolean{
        // Checked each time it is called, so it reflects the configuration current when a profile
        // is handled.
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }
}
