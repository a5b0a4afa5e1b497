/*
 * Shows one message in a WebView of fixed height. newInstance stores the content in the fragment
 * arguments, and onCreate reads it back. onCreateView builds a FrameLayout that holds a configured
 * WebView, and onActivityCreated loads a built-in HTML page. When that page finishes loading, the
 * client calls the page's insert function with the content quoted as a JavaScript string. Links
 * starting with http stay in the WebView, other schemes go to the system through an ACTION_VIEW
 * intent, and onDestroyView detaches and destroys the WebView.
 */
package com.valmelor.sdk.plugin.center.message

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import com.valmelor.sdk.plugin.base.PluginHostCompat
import com.valmelor.sdk.plugin.center.BaseCenterFragment
import com.valmelor.sdk.plugin.center.hostImpl
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.util.getDp

import org.json.JSONObject

/**
 * 功能描述: 消息详情
 */
class MessageDetailFragment : BaseCenterFragment() {

    /**
     * Raw message content, set once in onCreate and read again in onPageFinished; being lateinit,
     * reading it before onCreate has run would throw.
     */
    private lateinit var mMessageContent: String

    /**
     * Root view returned to the fragment, kept so that onDestroyView can detach the WebView from
     * it.
     */
    private lateinit var mWebContainer: FrameLayout

    private lateinit var mWebView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the arguments or the content string are missing, so the fragment has to be
        // created through newInstance or given the same key.
        arguments?.getString(KEY_MESSAGE_CONTENT)?.also {
            mMessageContent = it
        } ?: throw IllegalArgumentException("what the fuck!")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Views are built with the context from PluginHostCompat, not with the inflater's or the
        // fragment's own context.
        val context = PluginHostCompat.context
        mWebContainer = FrameLayout(context).apply {
            // Width fills the parent and height is fixed at 300 dp converted by getDp, so longer
            // content has to scroll inside the WebView.
            layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, getDp(300))
        }
        mWebView = WebView(context)
        // Settings and the client are applied before the view is attached or any page is loaded,
        // so the first load already uses them.
        setupWebView()
        mWebContainer.addView(mWebView, MATCH_PARENT, MATCH_PARENT)
        return mWebContainer
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        hostImpl.setCenterTitle(R.string.title_message_detail)

        // Base URL and history URL are null; this loads only the HTML shell, and the message
        // itself arrives later, when onPageFinished calls insert.
        mWebView.loadDataWithBaseURL(null, HTML, "text/html", "utf-8", null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The WebView is removed from its container before it is destroyed; an exception from
        // either step is swallowed so view teardown goes on.
        try {
            mWebContainer.removeView(mWebView)
            mWebView.destroy()
        } catch (e: Exception) {
        }
    }

    private fun setupWebView() {
        mWebView.settings.apply {
            // JavaScript has to be on for the later javascript: URL to run insert.
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            // Overview mode with a wide viewport; the page's own viewport meta fixes the initial
            // scale at 1 and turns off user scaling, which matches zoom being off here.
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            setAppCacheEnabled(true)
            setSupportZoom(false)
            defaultTextEncodingName = "UTF-8"
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        mWebView.webViewClient = object: WebViewClient() {
            // Returning false lets the WebView load the URL itself, and returning true marks it as
            // handled here.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                url.apply {
                    if (startsWith("http") || startsWith("https")) {
                        // 由 WebView 自行加载
                        return false
                    } else {
                        // 跳转系统浏览器
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            // A failure, such as no activity being able to handle the URI, is
                            // caught and printed, and the URL is still reported as handled.
                            startActivity(intent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                // Reached for every URL that does not start with http, so the WebView never loads
                // those, even when no activity took them.
                return true
            }

            // Runs insert again with the same content after each finished load; quote escapes the
            // text, so He said "hi" is passed as "He said \"hi\"".
            override fun onPageFinished(view: WebView, url: String) {
                // 以转义后的 JS 字符串字面量传入消息内容
                mWebView.loadUrl("javascript:insert(${JSONObject.quote(mMessageContent)})")
            }
        }
    }

    companion object {

        /**
         * Argument key shared by newInstance, which writes it, and onCreate, which reads it.
         */
        private const val KEY_MESSAGE_CONTENT = "MESSAGE_CONTENT"

        /**
         * Page shell with styles, an insert(data) function that sets the string as the innerHTML
         * of a new div in #container, and an empty #container body; the function name and the id
         * must match the javascript: call in onPageFinished.
         */
        private const val HTML = """
            <!DOCTYPE html>
            <html lang="en">
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="initial-scale=1, maximum-scale=1, user-scalable=no">
                <meta name="format-detection" content="telephone=no">
                <title>消息详情</title>
                <style>
                body{
                    font-family:Tahoma,Verdana,Menlo,Monaco,Consolas,"Helvetica Neue",Helvetica,"Courier New",'微软雅黑', monospace, Arial,sans-serif,'幼圆','黑体';
                    color: #454545;
                    font-size: 14px;
                }
                .div-tip{
                    background: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAB4AAAAeCAYAAAA7MK6iAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyZpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNi1jMTM4IDc5LjE1OTgyNCwgMjAxNi8wOS8xNC0wMTowOTowMSAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENDIDIwMTcgKFdpbmRvd3MpIiB4bXBNTTpJbnN0YW5jZUlEPSJ4bXAuaWlkOjU2RTI1ODc3NEE3NzExRTc5RTc1QzA4M0YzMURDMTYwIiB4bXBNTTpEb2N1bWVudElEPSJ4bXAuZGlkOjU2RTI1ODc4NEE3NzExRTc5RTc1QzA4M0YzMURDMTYwIj4gPHhtcE1NOkRlcml2ZWRGcm9tIHN0UmVmOmluc3RhbmNlSUQ9InhtcC5paWQ6NTZFMjU4NzU0QTc3MTFFNzlFNzVDMDgzRjMxREMxNjAiIHN0UmVmOmRvY3VtZW50SUQ9InhtcC5kaWQ6NTZFMjU4NzY0QTc3MTFFNzlFNzVDMDgzRjMxREMxNjAiLz4gPC9yZGY6RGVzY3JpcHRpb24+IDwvcmRmOlJERj4gPC94OnhtcG1ldGE+IDw/eHBhY2tldCBlbmQ9InIiPz44pAxGAAADIUlEQVR42rSXPWhTURTHX1JbHFKq4McgLSpoK+1UVGpB1Iqpk6JDrB+LpYtW2mzqJKig4tAWrEEyuCiNHQq6NQ62gxAiOilWAooiHdIWU6pDI2n9H/lfOV7y8l5MPPAjN/fj/N+977x7zw3snrrh+LBa0A2OgD1gO1jHthz4CF6B52AS/PRyuMajXZxHwUWw0aXPZrIPDIB5MAqG+VBFLVhCtAfMgGslRIvZBo6ZoQ/fwjXgPhjjTIx9Abe55I1gLagHu8BRtn2yVmKMvmpskYD1jqXDODhpCV5hfcFjtjKRU3yIJlU/ASJ6vD3jYUv0GWjjkxd8LPMK+7by15j4HHFbannSS+q/dDwBllRdF3gAMmCZZFh3WPX7Ds6CIVXXT42/llqi9wPYxPon4DRY5f8WEAMHPWY8BS4wsH7758yNYBY0S7SbGUeVqLzTPiV6AKR9iDrsk+YYhz766NOhRtQsdR2/U2NXuVRmpk8ZvX6tnmNa1LJfVu2iVSfCYfWdfgYJtUwPQYNTvjVwbID/x+nboVbYCBtLMDIdBkuH8+/WoQJuRU1IrFuE21XFC1WOOJVbxMV3uwjvVBVvrU+nUuty8b0jaL3DeVVurIKw9jGnY6DUIbHs/EcT4UXrZDE2WwX/X1VZn3CLQW55xlpVOV0F4Zeq3KbKGRF+7RIMj6sg/EiVD6nyGxFOWgeFee9Sn6pANMVUSB+XxpJGeIEVW9W3J/vseSsG/JqM6VX7fYS+TXRPinAe3FOD7oAQy3LKHLeORi9b4pj3/B+iT2OSkeSDKgHIsiyZQ1zts9Ngr89lT7HvtNrv4yobmaPWn/eZY4aoE70h1S4z72S+FWc6KynsD7bF2dZpncV3rYRvwGSeOr2Vw38/MwWxQbANnOPyrTIekj5mHmJWckbVjeqDwt65BpmYGTvGPbbHIxXW/qTvO0t0gr5d09sCIzCm6pqYvkjqeovH6BbeLmpZDrMtw746w4zZGWax9NZO6EdUSlSuZTnLRLk3iQQTs+vqO/djCxzT7Cbq5+6U43XkJqM2rC5t69nnm7q0meDLez3dLwEGAIcfttV7GGTOAAAAAElFTkSuQmCC') no-repeat left center;
                    background-size:12px 12px;
                    width: 12px;
                    height: 12px;
                    float: left;
                    margin:2px 5px 0 0;
                }
                .div-inline{display:inline;}
                .c_g{color: #34c083;}
                .my_msg p{line-height: 22px; margin-bottom: 10px;}
                .my_msg .div-tip{ margin-top:5px;}
                </style>
                <script language="javascript">
                    function insert(data){
                        var container = document.getElementById('container')
                        var i = 0
                        for(i = 0;i < container.childElementCount;i++){
                            container.removeChild(container.children[0])
                        }
                        var div = document.createElement("div")
                        div.innerHTML = data
                        container.appendChild(div)
                    }
                </script>
            </head>
            <body>
            <div id="container" class="my_msg"></div>
            </body>
            </html>
        """

        /**
         * Stores the content under KEY_MESSAGE_CONTENT in the arguments Bundle, which Android
         * keeps when the fragment is recreated, so onCreate finds it again.
         */
        fun newInstance(messageContent: String) = MessageDetailFragment().apply {
            arguments = Bundle().apply { putString(KEY_MESSAGE_CONTENT, messageContent) }
        }
    }

}
