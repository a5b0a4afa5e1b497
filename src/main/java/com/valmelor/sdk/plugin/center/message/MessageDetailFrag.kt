/*
 * Shows a message's text inside a bundled HTML page rendered in a WebView. newInstance stores the
 * text in the arguments, and onCreate reads it back. onViewCreated builds the WebView into the
 * FrameLayout root, then onActivityCreated sets the title and loads the asset page. Each time a
 * page finishes loading, the text is passed to the page's insert function. Links without an http
 * prefix are handed to the system as ACTION_VIEW intents, and the WebView is destroyed with the
 * view.
 */
package com.valmelor.sdk.plugin.center.message

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.valmelor.sdk.plugin.center.BaseCenterFrag
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.ctx
import org.json.JSONObject

class MessageDetailFrag : BaseCenterFrag() {

    private lateinit var mContainer: FrameLayout

    private lateinit var mText: String

    private lateinit var mWebView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires arguments that hold KEY_TEXT, as newInstance provides; otherwise the !! throws.
        mText = arguments!!.getString(KEY_TEXT)!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.plugin_frag_message_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast requires the inflated layout's root to be a FrameLayout.
        mContainer = view as FrameLayout
        mWebView = WebView(ctx)
        setupWebView()
        mContainer.addView(mWebView)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        centerHost.setCenterTitle(R.string.plugin_title_message_detail)
        // onViewCreated runs before this callback, so mWebView is already set up here.
        mWebView.loadUrl(HTML_PATH)
    }

    override fun onDestroyView() {
        // Each view gets its own WebView, so each one is destroyed with its view.
        mContainer.removeView(mWebView)
        // The WebView is detached from its parent before destroy is called on it.
        mWebView.destroy()
        super.onDestroyView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        mWebView.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            setAppCacheEnabled(true)
            setSupportZoom(false)
            defaultTextEncodingName = "UTF-8"
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        mWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Any URL not starting with "http", such as a mailto: or tel: link, is sent as an
                // ACTION_VIEW intent and returning true stops the WebView loading it; for http(s)
                // URLs false lets the WebView load them itself.
                return if (!url.startsWith("http") && !url.startsWith("https")) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: Exception) {
                        // A failure, such as having no app to handle the intent, is printed and
                        // swallowed, and the URL is still reported as handled.
                        e.printStackTrace()
                    }
                    true
                } else false
            }

            // This runs after each finished load, including navigation to other pages, and it
            // needs the loaded page to define insert.
            override fun onPageFinished(view: WebView, url: String) {
                // Pass the text as a properly escaped JS string literal
                mWebView.loadUrl("javascript:insert(" + JSONObject.quote(mText) + ")")
            }
        }
    }

    companion object {
        fun newInstance(text: String): MessageDetailFrag {
            return MessageDetailFrag().apply {
                arguments = Bundle().apply {
                    putString(KEY_TEXT, text)
                }
            }
        }

        private const val KEY_TEXT = "TEXT"
        private const val HTML_PATH = "file:///android_asset/message/message.html"
    }
}
