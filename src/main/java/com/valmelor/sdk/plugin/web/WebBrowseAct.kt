/*
 * Hosts a WebView that loads the URL from the "data" extra and exposes a JavaScript bridge named
 * YYKit. setupWebSettings configures the view, its progress and title display, link routing and
 * downloads. onPageStarted keeps mPageUrl current so that JSBridge.user can compare the current
 * page's origin with the URL the screen was opened with before it returns the uid and session id.
 * Non-http links and downloads are handed to other apps through ACTION_VIEW intents. The WebView
 * follows the activity's pause, resume and destroy calls, and Back walks its history before
 * leaving.
 */
package com.valmelor.sdk.plugin.web

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.valmelor.sdk.plugin.PluginExecutors
import com.valmelor.sdk.plugin.SESSION_ID
import com.valmelor.sdk.plugin.UID
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.ext.setStatusBarColor
import com.valmelor.sdk.util.Logger

/**
 * 网页浏览
 */
class WebBrowseAct : Activity() {

    /** The page now shown; the bridge hands the user only to pages of the origin the host opened. */
    @Volatile
    private var mPageUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must come before setContentView, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setStatusBarColor(this, R.color.plugin_color_primary)
        setContentView(R.layout.plugin_act_browse)
        findViewById<ImageView>(R.id.back).setOnClickListener { onBackPressed() }
        setupWebSettings()
        // Seeds the origin check with the start URL, since user() may be called before
        // onPageStarted has run.
        mPageUrl = intent.getStringExtra("data")
        findViewById<WebView>(R.id.browse)
            .loadUrl(intent.getStringExtra("data"))
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    private fun setupWebSettings() {
        with(findViewById<WebView>(R.id.browse).settings) {
            // JavaScript has to be enabled for pages to reach the YYKit bridge at all.
            this.javaScriptEnabled = true
            this.javaScriptCanOpenWindowsAutomatically = true
            this.domStorageEnabled = true
            this.loadWithOverviewMode = true
            this.useWideViewPort = true
            this.builtInZoomControls = false // 设置内置的缩放控件
            this.setAppCacheEnabled(true) // 是否使用缓存
            this.setSupportZoom(false) // 禁用缩放
            this.defaultTextEncodingName = Charsets.UTF_8.toString() // 默认编码格式
            this.cacheMode = WebSettings.LOAD_DEFAULT
        }
        // The bridge is added before the first loadUrl in onCreate, so the very first page can
        // already see window.YYKit.
        findViewById<WebView>(R.id.browse).addJavascriptInterface(JSBridge(), "YYKit")
        findViewById<WebView>(R.id.browse).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // The bar is shown on every progress tick and hidden at 100, so each new load
                // brings it back.
                findViewById<ProgressBar>(R.id.browse_progress).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.browse_progress).progress = newProgress
                if (newProgress >= 100) findViewById<ProgressBar>(R.id.browse_progress).visibility =
                    View.GONE
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                findViewById<TextView>(R.id.browse_title).text = title
            }
        }
        findViewById<WebView>(R.id.browse).webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Updated on each page start, so user() judges the page now loading rather than
                // the first one.
                mPageUrl = url
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
                // Any URL starting with "http", which includes "https", stays in the WebView.
                // Other schemes are sent out as ACTION_VIEW and returning true keeps the WebView
                // from loading them; if no app handles them, the error is only printed.
                return if (url.startsWith("http") || url.startsWith("https")) {
                    false
                } else {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    true
                }
            }
        }
        // Downloads are not handled here; the URL goes to another app, and a missing handler is
        // silently ignored.
        findViewById<WebView>(R.id.browse).setDownloadListener { url: String, _: String, _: String, _: String, _: Long ->
            Logger.d(TAG, "setupWebSettings: 下载文件===$url")
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            } catch (e: Exception) {
            }
        }
    }

    private inner class JSBridge {

        /** 获取用户信息 */
        @JavascriptInterface
        fun user(): String {
            val opened = Uri.parse(intent.getStringExtra("data") ?: "")
            val page = Uri.parse(mPageUrl ?: "")
            if (page.scheme != opened.scheme || page.host != opened.host || page.port != opened.port) {
                // A denied reply keeps the same JSON shape, with result 1 and empty data.
                return "{\"result\":1,\"error\":\"denied\",\"data\":{}}"
            }
            // {"result":0, "error":"ok", "data":{"uid":"","sid":""}}
            return String.format(
                "{\"result\":0,\"error\":\"ok\",\"data\":{\"uid\":\"%s\",\"sid\":\"%s\"}}",
                UID, SESSION_ID
            )
        }

        /** 显示提示 */
        @JavascriptInterface
        fun toast(message: String) {
            // A Toast must be shown on the UI thread, and bridge calls do not arrive there.
            PluginExecutors.runOnUiThread {
                Toast.makeText(this@WebBrowseAct, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Pairs with WebView.onPause below, resuming the view's processing when the activity
        // returns.
        findViewById<WebView>(R.id.browse).onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<WebView>(R.id.browse).onPause()
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen ends it, so onDestroy soon releases the WebView.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Loading is stopped before destroy; any exception is printed and swallowed so that
            // teardown finishes.
            findViewById<WebView>(R.id.browse).stopLoading()
            findViewById<WebView>(R.id.browse).destroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {
        // Back steps through the WebView history first, and the activity closes only when there is
        // no history left.
        if (findViewById<WebView>(R.id.browse) != null && findViewById<WebView>(R.id.browse).canGoBack()) {
            findViewById<WebView>(R.id.browse).goBack()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        private const val TAG = "WebBrowseAct"
    }
}
