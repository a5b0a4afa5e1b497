/*
 * Lets center fragments reach their activity as a CenterHost, which is captured in onAttach when
 * the activity implements that interface.
 */
package com.valmelor.sdk.plugin.center

import android.content.Context
import com.valmelor.sdk.plugin.BaseCallerFragment

open class BaseCenterFrag : BaseCallerFragment() {

    private lateinit var mCenterHost: CenterHost

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CenterHost) {
            mCenterHost = context
        }
    }

    protected val centerHost: CenterHost get() = mCenterHost
}
