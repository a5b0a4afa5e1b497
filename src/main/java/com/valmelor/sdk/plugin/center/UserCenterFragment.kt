/*
 * Shows the signed-in user's center page: account, masked mobile number, balance, avatar,
 * real-name status, two local toggles, a paged grid of feature entries and a WeChat service card.
 * The layout is picked from the game activity's orientation in onCreateView. Views are bound and
 * listeners set in onViewCreated. onActivityCreated then fills the user fields from
 * PluginCache.userProfile and starts an asynchronous request for extra profile data. A successful
 * response is stored in PluginCache under KEY_USER_PROFILE_EXTRA and applied to the WeChat card
 * and gift badge, and the WeChat click handler later reads that cached entry back.
 */
package com.valmelor.sdk.plugin.center

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.valmelor.sdk.plugin.base.PluginCache
import com.valmelor.sdk.plugin.base.PluginHostCompat
import com.valmelor.sdk.plugin.base.RealnameAuthState
import com.valmelor.sdk.plugin.base.isAccountSecurityBadgeVisible
import com.valmelor.sdk.plugin.base.userRealnameAuthState
import com.valmelor.sdk.plugin.base.ktx.copyText
import com.valmelor.sdk.plugin.base.ktx.loadFormUrl
import com.valmelor.sdk.plugin.base.ktx.requireActivity
import com.valmelor.sdk.plugin.base.ktx.requireContext
import com.valmelor.sdk.plugin.base.ktx.toast
import com.valmelor.sdk.plugin.center.internal.API
import com.valmelor.sdk.plugin.center.internal.UserProfileExtra
import com.valmelor.sdk.internal.http.ApiResponse
import com.valmelor.sdk.internal.http.ApiResult
import com.valmelor.sdk.sdkVersionName
import com.valmelor.sdk.util.Preferences
import com.valmelor.sdk.util.isNotNullOrEmpty
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserCenterFragment : BaseCenterFragment() {
    companion object {
        private const val TAG = "UserCenterFrag"
        //是否开启浮窗
        private const val PREF_KEY_FLOATER_ENABLED = "FLOATER_ENABLED"
        //用户信息扩展数据
        const val KEY_USER_PROFILE_EXTRA = "USER_PROFILE_EXTRA"

        fun newInstance() = UserCenterFragment()
    }

    /**
     * These views are bound once in onViewCreated and used later by setupUserInfo and
     * handleUserProfileExtra, so reading them before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mAvatar: ImageView
    private lateinit var mRealnameAuthState: TextView
    private lateinit var mAccount: TextView
    private lateinit var mMobile: TextView
    private lateinit var mBalance: TextView
    /**
     * Assigned in onViewCreated; the profile-extra response later uses it to set the gift badge.
     */
    private lateinit var mFeaturesPageAdapter: FeaturesPageAdapter

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Only an exact SCREEN_ORIENTATION_PORTRAIT value gets the portrait layout; every other
        // orientation value, including unspecified or sensor variants, falls through to the
        // landscape layout.
        val rootView = if (PluginHostCompat.gameActivityOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            inflater.inflate(R.layout.fragment_user_center, container, false)
        } else {
            inflater.inflate(R.layout.fragment_user_center_land, container, false)
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mAvatar = view.findViewById(R.id.avatar)
        mRealnameAuthState = view.findViewById(R.id.realname_auth_state)
        mAccount = view.findViewById(R.id.account)
        mMobile = view.findViewById(R.id.bound_mobile)
        mBalance = view.findViewById(R.id.balance)

        // Read once here; the mobile click below checks this snapshot, so a number bound later is
        // not seen by that handler until the view is recreated.
        val userProfile = PluginCache.userProfile

        mAvatar.setOnClickListener {
            // Tapping the avatar opens real-name authentication only while no authentication
            // exists; in the processing or success states the tap does nothing.
            if (userRealnameAuthState == RealnameAuthState.NONE) {
                hostImpl.showRealnameAuth()
            }
        }

        mMobile.setOnClickListener {
            // A null or empty mobile opens the bind-mobile screen; with a bound number the tap
            // does nothing.
            if (userProfile.mobile.isNullOrEmpty()) {
                hostImpl.showBindMobileFragment(1)
            }
        }

        view.findViewById<View>(R.id.switch_account).setOnClickListener {
            val dialog = LogoutDialog.newInstance()
            dialog.show(requireActivity().supportFragmentManager)
        }

        //自动登录
        val autoLoginContainer = view.findViewById<View>(R.id.auto_login_toggle)
        val autoLoginCb = view.findViewById<CheckBox>(R.id.auto_login_cb)
        // Defaults to enabled when the preference was never written. The checkbox is flipped first
        // and its new state is persisted, so the stored value matches what is shown.
        autoLoginCb.isChecked = Preferences.getBoolean("AUTO_LOGIN_ENABLED", true)
        autoLoginContainer.setOnClickListener {
            autoLoginCb.toggle()
            Preferences.putBoolean("AUTO_LOGIN_ENABLED", autoLoginCb.isChecked)
        }

        val floaterContainer = view.findViewById<View>(R.id.floater_toggle)
        val floaterCb = view.findViewById<CheckBox>(R.id.floater_cb)
        // Same pattern as auto-login, also defaulting to enabled; after persisting, the host's
        // toggleFloater is called on every tap.
        floaterCb.isChecked = Preferences.getBoolean(PREF_KEY_FLOATER_ENABLED, true)
        floaterContainer.setOnClickListener {
            floaterCb.toggle()
            Preferences.putBoolean(PREF_KEY_FLOATER_ENABLED, floaterCb.isChecked)
            PluginHostCompat.toggleFloater()
        }

        // SDK 版本
        val sdkVersionView = view.findViewById<TextView>(R.id.sdk_version)
        sdkVersionView.text = getString(R.string.fmt_sdk_version, sdkVersionName)

        //开启ViewPager
        val pager = view.findViewById<ViewPager>(R.id.pager)
        //选中背景
        val pagerIndicatorsLinear = view.findViewById<LinearLayout>(R.id.pager_indicators)
        // The first indicator starts disabled to mark page 0 before any page change arrives.
        val defPageIndicator = pagerIndicatorsLinear.getChildAt(0)
        defPageIndicator.isEnabled = false
        mFeaturesPageAdapter =
                FeaturesPageAdapter(PluginHostCompat.gameActivityOrientation, isAccountSecurityBadgeVisible())
        mFeaturesPageAdapter.setItemActionHandler(object : ItemActionHandler<Feature> {
            override fun onItemClick(item: Feature, position: Int) {
                handleFeatureItemClick(item)
            }
        })
        pager.adapter = mFeaturesPageAdapter
        //viewPager的翻页事件,指示器更新
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // The selected page's indicator is disabled and all others enabled; for example,
                // selecting position 1 with three indicators leaves children 0 and 2 enabled and
                // child 1 disabled.
                for (i in 0 until pagerIndicatorsLinear.childCount) {
                    pagerIndicatorsLinear.getChildAt(i).isEnabled = position != i
                }
            }
        })
        val wxPrivateServiceNumber = view.findViewById<TextView>(R.id.wx_private_service_number)
        wxPrivateServiceNumber.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The cached extra exists only after loadUserProfileExtra succeeds; when it
                // carries a non-empty jump URL, that link is opened and nothing is copied.
                val profileExtra: UserProfileExtra? = PluginCache.get(KEY_USER_PROFILE_EXTRA)
                if (!profileExtra?.jumpWxUrl.isNullOrEmpty()) {
                    jumpWeChatWithLink(requireContext(), profileExtra!!.jumpWxUrl!!)
                    return
                }
                // Fallback path: copy the number currently shown, which handleUserProfileExtra may
                // have replaced with the service name, notify the user and open WeChat.
                val wxPrivateServiceNumberStr = wxPrivateServiceNumber.text.toString()
                copyText(requireContext(), wxPrivateServiceNumberStr)
                toast("已复制到剪切板")
                jumpWeChat(requireContext())
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onViewCreated, so the lateinit views are bound before setupUserInfo writes to
        // them; the profile-extra request is started last and completes asynchronously.
        hostImpl.setCenterTitle(R.string.title_user_center)
        setupUserInfo()
        loadUserProfileExtra()
    }

    private fun setupUserInfo() {
        val userProfile = PluginCache.userProfile
        mAccount.text = getString(R.string.fmt_account, userProfile.username)
        if (isNotNullOrEmpty(userProfile.mobile)) {
            // Indices 3 through 6 are masked and the rest kept, e.g. 12345678901 becomes
            // 123****8901; the number needs at least seven characters or replaceRange throws.
            val mobile = userProfile.mobile!!.replaceRange(3, 7, "****")
            mMobile.text = getString(R.string.fmt_mobile, mobile)
        } else {
            val mobile = getString(R.string.fmt_mobile, getString(R.string.title_bind_mobile))
            // With no bound mobile, the bind prompt is colored red from index 3 to the end of the
            // formatted text, leaving the first three characters in the default color.
            val ss = SpannableStringBuilder(mobile)
            ss.setSpan(
                    ForegroundColorSpan(Color.RED),
                    3,
                    mobile.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            mMobile.text = ss
        }

        val balance = getString(R.string.fmt_balance, userProfile.balance)
        val ss = SpannableStringBuilder(balance)
        // Same span layout as the mobile prompt: text from index 3 onward uses the accent color.
        ss.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.color_accent)),
                3,
                balance.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        mBalance.text = ss
        mAvatar.loadFormUrl(userProfile.avatar)

        // Read into a local once so the label text and its visibility come from the same state.
        // The when covers all three states, and the label is hidden only after authentication
        // succeeded.
        val userRealnameAuthState = userRealnameAuthState
        val state = when (userRealnameAuthState) {
            RealnameAuthState.NONE -> "未实名"
            RealnameAuthState.SUCCESS -> "已实名"
            RealnameAuthState.PROCESSING -> "认证中"
        }
        mRealnameAuthState.text = state
        mRealnameAuthState.visibility =
                if (userRealnameAuthState == RealnameAuthState.SUCCESS) View.GONE else View.VISIBLE
    }

    private fun loadUserProfileExtra() {
        superviseCall(API.getUserProfileExtra()).enqueue(object : Callback<ApiResponse<UserProfileExtra>> {
            override fun onResponse(
                call: Call<ApiResponse<UserProfileExtra>>,
                resp: Response<ApiResponse<UserProfileExtra>>
            ) {
                // A canceled call shows nothing.
                if (call.isCanceled) {
                    return
                }
                // A non-2xx status toasts a server message, a missing body toasts a network
                // message, a nonzero body code toasts the server's own message, and a zero code
                // with null data maps to Nil and is ignored silently.
                if (resp.isSuccessful) {
                    val body = resp.body()
                    if (body != null) {
                        val data = body.data
                        val result = when {
                            body.code != 0 -> ApiResult.Error(body.message, body.code)
                            data == null -> ApiResult.Nil
                            else -> ApiResult.Success(data)
                        }
                        if (result is ApiResult.Success) {
                            val extra = result.data
                            // The balance is copied into the cached profile only if one is cached.
                            // The extra is then stored for the WeChat click handler and applied to
                            // the views.
                            PluginCache.firstAlterPassword = extra.isFirstAlterPwd
                            val infoCacheData = PluginCache.userProfileOrNull
                            if (infoCacheData != null) {
                                infoCacheData.balance = extra.balance
                            }
                            PluginCache.put(KEY_USER_PROFILE_EXTRA, extra)
                            handleUserProfileExtra(extra)
                        } else if (result is ApiResult.Error) {
                            requireContext().toast(result.error)
                        }
                    } else {
                        requireContext().toast(ApiResult.Error("网络连接失败，请稍后重试").error)
                    }
                } else {
                    requireContext().toast(ApiResult.Error("服务器不稳定，请稍后重试").error)
                }
            }

            override fun onFailure(call: Call<ApiResponse<UserProfileExtra>>, tr: Throwable) {
                tr.printStackTrace()
                if (call.isCanceled) {
                    return
                }
                // A timeout gets its own message; any other failure uses the generic network
                // message.
                val message = if (tr is SocketTimeoutException) {
                    "网络连接超时，请稍后重试"
                } else {
                    "网络连接失败，请稍后重试"
                }
                requireContext().toast(ApiResult.Error(message).error)
            }

        })
    }

    private fun handleUserProfileExtra(profile: UserProfileExtra) {
        // view is null once the view has been destroyed, so a response arriving after that changes
        // nothing.
        view?.let {
            val wxServiceAvatar = it.findViewById<ImageView>(R.id.wx_service_avatar)
            val wxServiceTitle = it.findViewById<TextView>(R.id.wx_service_title)
            val wxPrivateServiceNumber = it.findViewById<TextView>(R.id.wx_private_service_number)
            val wxServiceNumberLabel = it.findViewById<TextView>(R.id.wx_service_number_label)
            val wxServiceAdvantage = it.findViewById<TextView>(R.id.wx_service_advantage)

            // The service texts are replaced only when the name differs from "valmelor_game".
            // Otherwise the layout's own texts stay.
            if (profile.wxServiceName != "valmelor_game") {
                // The avatar is loaded only in landscape, judged by the current configuration
                // rather than the orientation used to pick the layout; the same landscape drawable
                // is passed for both extra loadFormUrl arguments.
                if (isLand()) {
                    val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.ic_wx_service_pro_land)
                    wxServiceAvatar.loadFormUrl(profile.wxServiceAvatar, drawable, drawable)
                }
                wxServiceTitle.text = getString(R.string.add_your_wx_service)
                wxPrivateServiceNumber.text = profile.wxServiceName
                wxServiceNumberLabel.text = getString(R.string.wx_service_number_label)
                wxServiceAdvantage.text = getString(R.string.wx_service_vip_advantage)
            }

            // Applied whatever the service name is.
            mFeaturesPageAdapter.setGiftBadgeVisibility(profile.hasGotAllAuthGifts) //如果领取了所有实名的礼包
        }
    }

    // 按功能项位置跳转到对应页面
    private fun handleFeatureItemClick(func: Feature) {
        // Positions outside 1 to 10 match no branch, so the click does nothing.
        when (func.position) {
            1 -> hostImpl.startGiftsActivity()
            2 -> hostImpl.showMessagesFragment()
            3 -> hostImpl.showFreeStuffFragment()
            4 -> hostImpl.showUserProfileFragment()
            5 -> hostImpl.showAccountSecurityFragment()
            6 -> hostImpl.showContactServiceFragment()
            7 -> hostImpl.showBillFragment()
            8 -> hostImpl.showInvitationFragment()
            9 -> hostImpl.startRecommendGamesActivity()
            10 -> hostImpl.showAboutUsFragment()
        }
    }

    private fun isLand(): Boolean {
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }
}
