/*
 * Shows the gift list screen and swaps to the user's received gifts on request. onCreate puts
 * GiftListFragment in the container, and tapping the gift-box text replaces it with
 * GotGiftListFragment, hiding the box and retitling the screen. onBackPressed restores the box and
 * title while a back-stack entry exists, then hands off to the normal back handling.
 * setupWxServices fills or hides a service panel from a UserProfileExtra read out of PluginCache.
 * As a LoadIndicatorView, it shows a LoadIndicatorDialog and later finds it again by the tag
 * "LoadIndicatorDialog" to dismiss it.
 */
package com.valmelor.sdk.plugin.center.gift

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.valmelor.sdk.plugin.base.PluginCache
import com.valmelor.sdk.plugin.base.ktx.replaceFragment
import com.valmelor.sdk.plugin.base.ktx.copyText
import com.valmelor.sdk.plugin.base.ktx.loadFormUrl
import com.valmelor.sdk.plugin.base.ktx.toast
import com.valmelor.sdk.plugin.base.ui.BaseTitleBarActivity
import com.valmelor.sdk.plugin.base.ui.LoadIndicatorDialog
import com.valmelor.sdk.plugin.base.ui.LoadIndicatorView
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.center.jumpWeChat
import com.valmelor.sdk.plugin.center.jumpWeChatWithLink
import com.valmelor.sdk.plugin.center.internal.UserProfileExtra

class GiftsActivity : BaseTitleBarActivity(), LoadIndicatorView, LoadIndicatorDialog.OnCancelListener {

  private lateinit var mGiftsBox: TextView
  private lateinit var  mTitleV : TextView

  private lateinit var mPrivateServiceContainer:View

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_gifts)

    mTitleV = findViewById(R.id.abc_title)
    mGiftsBox = findViewById(R.id.gift_box)
    // The box is hidden and the title changed here; onBackPressed reverses both only while the
    // fragment manager reports a back-stack entry.
    mGiftsBox.setOnClickListener {
      mGiftsBox.visibility = View.GONE
      mTitleV.text = getString(R.string.my_gifts)
      replaceFragment(this@GiftsActivity, R.id.container, GotGiftListFragment.newInstance(), true)
    }
    setupWxServices()
    findViewById<View>(R.id.abc_back).setOnClickListener {
      onBackPressed()
    }
    // The initial list is passed false, unlike the true passed by the gift-box tap above.
    replaceFragment(this@GiftsActivity, R.id.container, GiftListFragment.newInstance(), false)
  }
  private fun setupWxServices(){
    mPrivateServiceContainer = findViewById(R.id.wx_private_service)
    // With no profile cached under this key, the whole panel is hidden and none of its child views
    // are looked up or bound.
    val userProfileExtra = PluginCache.get<UserProfileExtra>("USER_PROFILE_EXTRA")
    if (userProfileExtra == null){
      mPrivateServiceContainer.visibility = View.GONE
    }else{
      val title: TextView = findViewById(R.id.wx_service_title) // 标题
      val icon: ImageView = findViewById(R.id.wx_service_avatar) // 头像
      val wxNumber: TextView = findViewById(R.id.wx_private_service_number) // 微信号
      val wxNumberTitle: TextView = findViewById(R.id.wx_service_number_label) // 微信号label
      val advance: TextView = findViewById(R.id.wx_service_advantage)
      // Only a service name other than "valmelor_game" gets the cached avatar and custom texts;
      // that name keeps the layout's own content.
      if (userProfileExtra.wxServiceName != "valmelor_game"){
        // The same drawable is passed for both fallback arguments of loadFormUrl.
        val defaultBg = ContextCompat.getDrawable(this, R.drawable.ic_wx_service_pro_land)
        loadFormUrl(icon, userProfileExtra.wxServiceAvatar, defaultBg, defaultBg)
        title.text = getString(R.string.add_your_wx_service)
        wxNumber.text = userProfileExtra.wxServiceName
        wxNumberTitle.text  = getString(R.string.wx_service_number_label)
        advance.text = getString(R.string.wx_service_vip_advantage)
      }
      // This listener is attached for every cached profile, including one whose service name is
      // "valmelor_game".
      wxNumber.setOnClickListener{
        var jumpWxUrl:String? = userProfileExtra.jumpWxUrl
        // A null or empty link copies the service name, shows a toast and calls jumpWeChat; any
        // other link goes to jumpWeChatWithLink, where isNullOrEmpty has already ruled out null
        // for the !! below.
        if (jumpWxUrl.isNullOrEmpty()){
          copyText(this@GiftsActivity, userProfileExtra.wxServiceName)
          toast(this@GiftsActivity, "已复制到剪切板")
          jumpWeChat(this)
        }else{
          jumpWeChatWithLink(this, jumpWxUrl!!)
        }
      }
    }
  }

  override fun onBackPressed() {
    val fragmentManager = supportFragmentManager
    // The views must be reset before super.onBackPressed, which pops the entry; with no entry,
    // Back just leaves the activity unchanged.
    if (fragmentManager.backStackEntryCount > 0) {
      mGiftsBox.visibility = View.VISIBLE
      mTitleV.text =  getString(R.string.features_gift)
    }
    super.onBackPressed()
  }

  override fun showLoadIndicator() {
    // Each call builds a new dialog instance, while dismissLoadIndicator finds only one by its
    // tag.
    val dialog = LoadIndicatorDialog.newInstance()
    dialog.show(supportFragmentManager)
  }

  override fun dismissLoadIndicator() {
    // This returns quietly when no dialog with the tag is present, for example on a repeated
    // dismiss; the type check skips any other fragment that uses the same tag.
    val fragment = supportFragmentManager.findFragmentByTag("LoadIndicatorDialog") ?: return
    if (fragment is LoadIndicatorDialog) {
      fragment.dismiss()
    }
  }

  override fun onCancel(dialog: DialogInterface) {
  }

  companion object {

    private const val TAG = "GiftBagActivity"

    /**
     * Plain launch with no extras; the activity needs no input to start.
     */
    fun starter(ctx: Context) {
      ctx.startActivity(Intent(ctx, GiftsActivity::class.java))
    }
  }
}
