/*
 * The user center keeps a stack of section fragments in a single container and opens some sections
 * as separate activities instead. Each CenterHost start method either replaces the container's
 * fragment or starts another activity, and every UserCenterHost method only forwards to its
 * CenterHost counterpart. In landscape, most fragment sections narrow the root card to
 * SMALL_WIDTH, and handleBack restores the dimension width when the stack drops back to the main
 * fragment. mRefreshAmount is a shared flag that is set by a successful avatar change or by
 * refreshAmount, and read through forceRefreshAmount.
 */
package com.valmelor.sdk.plugin.center

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.support.annotation.Px
import android.support.annotation.StringRes
import android.support.v7.widget.CardView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.valmelor.sdk.plugin.HomeKeyHandleAct
import com.valmelor.sdk.plugin.LoadIndicatorDialog
import com.valmelor.sdk.plugin.bean.Message
import com.valmelor.sdk.plugin.center.bill.BillFragment
import com.valmelor.sdk.plugin.center.complaint.ComplaintAct
import com.valmelor.sdk.plugin.center.feedback.FeedbackAct
import com.valmelor.sdk.plugin.center.game.GamesAct
import com.valmelor.sdk.plugin.center.gift.GiftBagAct
import com.valmelor.sdk.plugin.center.message.MessageDetailFrag
import com.valmelor.sdk.plugin.center.message.MessageDetailFragment
import com.valmelor.sdk.plugin.center.message.MessagesFragment
import com.valmelor.sdk.plugin.ext.replaceFrag
import com.valmelor.sdk.plugin.ext.setAttrs
import com.valmelor.sdk.util.DensityUtils
import com.valmelor.sdk.util.Logger

/**
 * 用户中心
 *
 */
class UserCenterActivity : HomeKeyHandleAct(), CenterHost, UserCenterHost,
    LoadIndicatorDialog.OnCancelListener {


    /**
     * Stays true until refreshAmount(false) is called, because nothing else in this class clears
     * it.
     */
    private var mRefreshAmount = false

    companion object {

        private const val TAG = "UserCenterActivity"

        /**
         * Every section fragment, including the main one, is swapped into this single container.
         */
        private val CONTAINER_ID = R.id.plugin_center_container

        /**
         * UserProfileFrag uses this code when it opens AlterAvatarAct, and onActivityResult
         * matches it to detect a finished avatar change.
         */
        const val RC_ALTER_AVATAR = 233
    }

    private val SMALL_WIDTH = DensityUtils.dip2px(300f)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From API 28, lets the window extend into a display cutout on the short edges. The
        // attributes are copied, changed and assigned back, because the window only applies them
        // on reassignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }

        setContentView(R.layout.plugin_act_center)
        val rootView = findViewById<CardView>(R.id.plugin_center_root)
        rootView.setAttrs()

        // The back arrow uses the same stack-aware logic as the system back key, while backToGame
        // finishes the activity at any depth.
        findViewById<ImageView>(R.id.back).setOnClickListener {
            handleBack()
        }
        findViewById<TextView>(R.id.backToGame).setOnClickListener {
            finish()
        }
        // The main fragment is shown only on a fresh start. On recreation the fragment manager
        // restores the stack itself, and adding the main fragment again would put a duplicate on
        // it.
        savedInstanceState ?: showCenterMainFrag()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both the code and RESULT_OK must match, so a cancelled avatar change or any other result
        // leaves the flag as it is.
        if (resultCode == Activity.RESULT_OK && requestCode == RC_ALTER_AVATAR) {
            Logger.d(TAG, "onActivityResult: 修改头像成功，刷新平台币数据")
            mRefreshAmount = true
        }
    }

    /**
     * The system back key goes through handleBack, so it never pops the last entry into an empty
     * container.
     */
    override fun onBackPressed() {
        handleBack()
    }

    override fun setCenterTitle(title: String?) {
        findViewById<TextView>(R.id.pluginCenterTitle).text = title
    }

    override fun setCenterTitle(@StringRes res: Int) {
        findViewById<TextView>(R.id.pluginCenterTitle).setText(res)
    }

    /**
     * Calling this twice without removeCustomView leaves both views in center_stub;
     * removeCustomView clears all of them.
     */
    override fun addCustomView(view: View) {
        findViewById<TextView>(R.id.pluginCenterTitle).visibility = View.GONE
        findViewById<FrameLayout>(R.id.center_stub).addView(view)

    }

    override fun removeCustomView() {
        findViewById<FrameLayout>(R.id.center_stub).removeAllViews()
        findViewById<TextView>(R.id.pluginCenterTitle).visibility = View.VISIBLE
    }

    override fun startGiftBag() {
        GiftBagAct.starter(this)
    }

    override fun startMessage() {
        // Like most section openers, this swaps the container and then narrows the card, which
        // only takes effect in landscape.
        replaceFrag(CONTAINER_ID, MessagesFragment.newInstance(), true)
        adjustCenterRootWidth(SMALL_WIDTH)
    }

    /**
     * The card width is not touched here, so this section keeps whatever width the previous screen
     * left.
     */
    override fun startFreeStuff() {
        replaceFrag(CONTAINER_ID, FreeStuffFrag.newInstance(), true)
    }

    override fun startUserProfile() {
        replaceFrag(CONTAINER_ID, UserProfileFrag.newInstance(), true)
        adjustCenterRootWidth(SMALL_WIDTH)
    }

    override fun startAccountSafe() {
        replaceFrag(CONTAINER_ID, AccountSafeFrag.newInstance(), true)
        adjustCenterRootWidth(SMALL_WIDTH)
    }

    override fun startService() {
        val frag = ContactServiceFrag.newInstance()
        replaceFrag(CONTAINER_ID, frag, true)
        adjustCenterRootWidth(SMALL_WIDTH)
    }

    override fun startBill() {
        replaceFrag(CONTAINER_ID, BillFragment.newInstance(), true)
        adjustCenterRootWidth(SMALL_WIDTH)
    }

    override fun startInvite() {
        replaceFrag(CONTAINER_ID, InviteFrag.newInstance(), true)
        adjustCenterRootWidth(SMALL_WIDTH)
    }

    override fun startRecommend() {
        GamesAct.starter(this)
    }

    override fun startAboutUs() {
        replaceFrag(CONTAINER_ID, AboutUsFrag.newInstance(), true)
        adjustCenterRootWidth(SMALL_WIDTH)
    }

    override fun startAlterNickname() {
        replaceFrag(CONTAINER_ID, AlterNicknameFrag.newInstance(), true)
    }

    override fun startSetBirthday() {
        replaceFrag(CONTAINER_ID, BirthdayFrag.newInstance(), true)
    }

    override fun startBindMobile(action: Int) {
        replaceFrag(CONTAINER_ID, CenterBindMobileFrag.newInstance(action), true)
    }

    override fun startAlterPwd() {
        replaceFrag(CONTAINER_ID, AlterPasswordFrag.newInstance(), true)
    }

    /**
     * When fromSafe is true the width is left as it is, so it stays at SMALL_WIDTH if the
     * account-safe section was opened through startAccountSafe.
     */
    override fun startAuth(fromSafe: Boolean) {
        replaceFrag(CONTAINER_ID, AuthenticationFrag.newInstance(), true)
        if (!fromSafe) {
            adjustCenterRootWidth(SMALL_WIDTH)
        }
    }


    override fun startFeedback() {
        FeedbackAct.starter(this)
    }

    override fun startComplaint() {
        ComplaintAct.starter(this)
    }

    /**
     * There are two distinct Message types, each with its own detail fragment, and only their
     * content is passed on.
     */
    override fun startMessageDetail(message: Message) {
        replaceFrag(CONTAINER_ID, MessageDetailFrag.newInstance(message.content), true)
    }

    override fun showMessageDetail(message: com.valmelor.sdk.plugin.center.internal.Message) {
        replaceFrag(CONTAINER_ID, MessageDetailFragment.newInstance(message.content), true)
    }

    /**
     * UserCenterHost: each screen is opened through the matching CenterHost method.
     */
    override fun addTitleBarCustomView(view: View) = addCustomView(view)
    override fun removeTitleBarCustomView() = removeCustomView()
    override fun showAccountSecurityFragment() = startAccountSafe()
    override fun showAlterNicknameFragment() = startAlterNickname()
    override fun showBindMobileFragment(action: Int) = startBindMobile(action)
    override fun showAlterPasswordFragment() = startAlterPwd()
    override fun startFeedbackActivity() = startFeedback()
    override fun showAboutUsFragment() = startAboutUs()
    override fun startGiftsActivity() = startGiftBag()
    override fun startRecommendGamesActivity() = startRecommend()
    override fun showInvitationFragment() = startInvite()
    override fun showFreeStuffFragment() = startFreeStuff()
    override fun showUserProfileFragment() = startUserProfile()
    override fun showBillFragment() = startBill()
    override fun showSetBirthdayFragment() = startSetBirthday()
    override fun showMessagesFragment() = startMessage()
    override fun showContactServiceFragment() = startService()
    override fun showRealnameAuth(fromSecurity: Boolean) = startAuth(fromSecurity)
    override fun startComplaintActivity() = startComplaint()

    /**
     * Fragments use this together with forceRefreshAmount to share and clear the flag.
     */
    override fun refreshAmount(refresh: Boolean) {
        mRefreshAmount = refresh
    }

    override fun forceRefreshAmount(): Boolean = mRefreshAmount

    /**
     * LoadIndicatorDialog 取消监听
     *
     * @param dialog
     */
    override fun onCancel(dialog: DialogInterface) {
        // 不响应返回事件
    }

    /**
     * 处理返回键
     * back 按钮：
     * 1. back stack count == 2，返回的是 [UserCenterFrag]，需要调整 root 宽度
     * 2. back stack count > 2，返回的是不用调整 root 宽度的 Frag
     * 3. back stack count == 1，直接结束 Activity
     *
     */
    private fun handleBack() {
        // For example, main → profile → nickname gives a count of 3, so back pops to profile at
        // SMALL_WIDTH. The next back sees a count of 2, pops to main and restores
        // plugin_center_width. A count of 0 falls into else and does nothing.
        when (supportFragmentManager.backStackEntryCount) {
            1 -> finish()
            2 -> {
                super.onBackPressed()
                val width = resources.getDimensionPixelSize(R.dimen.plugin_center_width)
                adjustCenterRootWidth(width)
            }
            else -> if (supportFragmentManager.backStackEntryCount > 1)
                super.onBackPressed()
        }
    }


    override fun showLoadIndicator() {
        // Each call creates a new dialog, while dismissLoadIndicator removes only the one fragment
        // it finds by tag. Two shows followed by one dismiss can therefore leave an indicator on
        // screen.
        val indicatorDialog = LoadIndicatorDialog.newInstance()
        indicatorDialog.isCancelable = false // 不响应取消事件
        indicatorDialog.show(supportFragmentManager)
    }

    override fun dismissLoadIndicator() {
        val frag = supportFragmentManager.findFragmentByTag("LoadIndicatorDialog")
        // If nothing is found under the tag, or the fragment has another type, the call does
        // nothing.
        if (frag is LoadIndicatorDialog)
            frag.dismiss()
    }

    private fun showCenterMainFrag() {
        replaceFrag(CONTAINER_ID, UserCenterFrag.newInstance(), true)
    }

    private fun adjustCenterRootWidth(@Px newWidth: Int) {
        // In portrait the card keeps its layout width. The layout params are assigned back so that
        // the view requests a new layout.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val params = findViewById<CardView>(R.id.plugin_center_root)
                .layoutParams
            params.width = newWidth
            findViewById<CardView>(R.id.plugin_center_root).layoutParams =
                params
        }
    }


}
