// Stands in for the host SDK: base activities of the plug-in screens; supervised calls are
// cancelled in onDestroy.
package com.valmelor.sdk.plugin.base.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.Window
import com.valmelor.sdk.plugin.api.CallContainer
import retrofit2.Call

@SuppressLint("Registered")
open class BaseActivity : FragmentActivity() {
    private val calls = CallContainer()

    fun <T> superviseCall(call: Call<T>): Call<T> {
        calls.add(call)
        return call
    }

    @JvmName("superviseCallExt")
    fun <T> Call<T>.superviseCall(): Call<T> = superviseCall(this)

    override fun onDestroy() {
        calls.clear()
        super.onDestroy()
    }
}

/** The screens draw their own title bar, so the window has none. */
@SuppressLint("Registered")
open class BaseTitleBarActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }
}
