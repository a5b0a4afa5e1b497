// Stands in for the host SDK: the old base classes of the plug-in screens. They extend the
// `com.valmelor.sdk.plugin.base.ui` ones; `manageCall` is their `superviseCall`.
package com.valmelor.sdk.plugin

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.View
import com.valmelor.sdk.plugin.base.ui.BaseActivity
import com.valmelor.sdk.plugin.base.ui.BaseFragment
import retrofit2.Call

@SuppressLint("Registered")
open class BaseCallerAct : BaseActivity() {
    fun manageCall(call: Call<*>) {
        superviseCall(call)
    }
}

open class BaseCallerFragment : BaseFragment() {
    fun manageCall(call: Call<*>) {
        superviseCall(call)
    }

    fun requireView(): View =
        view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or it is destroyed.")

    fun requireActivity(): FragmentActivity =
        activity ?: throw IllegalStateException("Fragment $this not attached to an activity.")
}

/** Finishes when the Home key is pressed. */
@SuppressLint("Registered")
open class HomeKeyHandleAct : FragmentActivity() {
    private val homeKeyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra("reason") == "homekey") finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        if (Build.VERSION.SDK_INT >= 26) registerReceiver(homeKeyReceiver, filter, 2 /* RECEIVER_EXPORTED */)
        else registerReceiver(homeKeyReceiver, filter)
    }

    override fun onDestroy() {
        unregisterReceiver(homeKeyReceiver)
        super.onDestroy()
    }
}

class LoadIndicatorDialog : com.valmelor.sdk.plugin.base.ui.LoadIndicatorDialog() {
    interface OnCancelListener : com.valmelor.sdk.plugin.base.ui.LoadIndicatorDialog.OnCancelListener

    companion object {
        fun newInstance() = LoadIndicatorDialog()
    }
}
