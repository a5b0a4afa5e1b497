/*
 * Shows an exit confirmation card with an optional promotional image that is fetched from the
 * server once and then reused from PluginCache under KEY_EXIT_AD. onCreate wires up the buttons
 * and calls loadExitAd. loadExitAd either passes a cached ExitAd straight to handleExitAd or
 * enqueues a request whose successful reply reaches that same method. handleExitAd stores the ad's
 * appId and href, which handleAdClick later reads to build an Intent. Only the confirm button
 * calls appExitComplete, and leaving the screen cancels any pending request and closes it.
 */
package com.valmelor.sdk.plugin.exit

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import com.valmelor.sdk.bean.BaseResponse
import com.valmelor.sdk.plugin.PluginCache
import com.valmelor.sdk.plugin.appExitComplete
import com.valmelor.sdk.plugin.api.PluginApi
import com.valmelor.sdk.plugin.bean.ExitAd
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.ext.installed
import com.valmelor.sdk.plugin.ext.loadImage
import com.valmelor.sdk.plugin.ext.setAttrs
import com.valmelor.sdk.util.Logger
import android.support.v7.widget.CardView
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 退出处理Act
 *
 * @property mAppId 广告游戏ID
 * @property mHref 广告地址
 * @property mCall 广告请求句柄
 */
class ExitHandleAct : FragmentActivity() {

    /**
     * Set only by handleExitAd; while it is null, empty or "0", handleAdClick falls back to mHref.
     */
    private var mAppId: String? = null
    private var mHref: String? = null
    /**
     * Kept so that onPause can cancel it; it stays null when a cached ad is used.
     */
    private var mCall: Call<BaseResponse<ExitAd>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 全面屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            // On API 28 and above, this lets the window extend into the display cutout along the
            // short edges.
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
        // 加载布局
        setContentView(R.layout.plugin_act_exit_handle)
        // 监听
        val exitCard = findViewById<CardView>(R.id.exit_card)
        exitCard.setAttrs()
        findViewById<Button>(R.id.pc_cancel).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.pc_close).setOnClickListener {
            finish()
        }
        // Only this button reports the exit through appExitComplete; cancel and close just finish
        // this screen.
        findViewById<Button>(R.id.pc_ok).setOnClickListener {
            finish()
            appExitComplete()
        }
        // A tap before any ad arrives leaves both fields null, so handleAdClick launches nothing
        // and only finishes.
        findViewById<ImageView>(R.id.pc_exit_ad).setOnClickListener {
            handleAdClick()
        }
        // 查询广告
        loadExitAd()
    }

    override fun onPause() {
        // Cancelling here makes both callbacks return early through isCanceled, so a late reply
        // does not update a paused screen.
        mCall?.cancel()
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        // Once the screen is no longer visible it is closed rather than kept in the back stack.
        finish()
    }

    /**
     * 查询广告
     * 如果已有缓存的广告, 使用缓存的结果
     */
    private fun loadExitAd() {
        // 已有缓存广告
        val exitAd = PluginCache.getInstance()[KEY_EXIT_AD] as ExitAd?
        if (null != exitAd) {
            // On a cache hit no request is made and mCall stays null.
            handleExitAd(exitAd)
            return
        }
        // 重新查询广告
        mCall = PluginApi.service().exitAd()
        mCall?.enqueue(object : Callback<BaseResponse<ExitAd>> {
            override fun onResponse(
                call: Call<BaseResponse<ExitAd>>, response: Response<BaseResponse<ExitAd>>
            ) {
                // Every failure path only logs, and the dialog still works without an ad.
                if (call.isCanceled) return
                if (!response.isSuccessful) {
                    Logger.d("ExitHandleAct", "loadExitAd: " + "服务器不稳定，请稍后重试。")
                    return
                }
                val body = response.body()
                if (null == body) {
                    Logger.d("ExitHandleAct", "loadExitAd: " + "网络连接失败，请稍后重试。")
                    return
                }
                // A code of 0 means success; any other code logs the server's errorMsg and shows
                // nothing.
                if (body.code != 0) {
                    Logger.d("ExitHandleAct", "loadExitAd: " + body.errorMsg)
                    return
                }
                // handleExitAd also caches the ad, so later openings of this screen skip the
                // request.
                handleExitAd(body.data!!)
            }

            override fun onFailure(call: Call<BaseResponse<ExitAd>>, t: Throwable) {
                t.printStackTrace()
                // A cancellation from onPause also arrives here; it is printed but not logged as
                // an error.
                if (call.isCanceled) return
                val message =
                    if (t is SocketTimeoutException) "网络连接超时，请稍后重试。" else "网络连接失败，请稍后重试。"
                Logger.d("ExitHandleAct", "loadExitAd: " + message)
            }
        })
    }

    /**
     * 处理退出广告
     *
     * @param exitAd 退出广告
     */
    private fun handleExitAd(exitAd: ExitAd) {
        // 广告游戏ID
        mAppId = exitAd.appId
        // 广告地址
        mHref = exitAd.href
        // 缓存
        PluginCache.getInstance().put(KEY_EXIT_AD, exitAd)
        // 显示广告
        val exitAdView = findViewById<ImageView>(R.id.pc_exit_ad)
        // The ad image is made visible only here, so without an ad it stays as the layout defines
        // it.
        exitAdView.visibility = View.VISIBLE
        exitAdView.loadImage(exitAd.image)
    }

    /** 广告点击 **/
    private fun handleAdClick() {
        val intent = Intent()
        // NEW_TASK is set for every branch, so the target starts outside this activity's task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // 已安装广告助手
        if (installed(this, "com.kuaiyou.assistant")) {
            val assistant = "com.kuaiyou.assistant"
            // A real appId takes priority over the href. For example, an appId of "0" with an href
            // set uses the web action and passes the href as IntentUrl.
            if (!mAppId.isNullOrEmpty() && mAppId != "0") {
                intent.action = "$assistant.adv.game"
                intent.putExtra("IntentAppId", mAppId)
            } else if (!mHref.isNullOrEmpty()) {
                intent.action = "$assistant.web.game"
                intent.putExtra("IntentUrl", mHref)
                intent.putExtra("InetntTitleName", "小新助手")
            }
        } else if (!mHref.isNullOrEmpty()) {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(mHref)
        }
        // action stays null when no branch applied, for example when the assistant is installed
        // but appId is "0" and href is empty; then nothing is started.
        if (intent.action != null) {
            startActivity(intent)
        }
        // The screen closes after any ad tap, whether or not something was launched.
        finish()
    }

    companion object {
        /** 退出广告缓存Key **/
        private const val KEY_EXIT_AD = "EXIT_AD"
    }
}
