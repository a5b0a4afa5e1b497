// Stands in for the host SDK: base fragment of the plug-in screens; supervised calls are
// cancelled when the view or the fragment is destroyed.
package com.valmelor.sdk.plugin.base.ui

import android.support.v4.app.Fragment
import com.valmelor.sdk.plugin.api.CallContainer
import retrofit2.Call

open class BaseFragment : Fragment() {
    private val calls = CallContainer()

    fun <T> superviseCall(call: Call<T>): Call<T> {
        calls.add(call)
        return call
    }

    @JvmName("superviseCallExt")
    fun <T> Call<T>.superviseCall(): Call<T> = superviseCall(this)

    override fun onDestroyView() {
        calls.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        calls.clear()
        super.onDestroy()
    }
}
