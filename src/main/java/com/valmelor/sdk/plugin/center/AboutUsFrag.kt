/*
 * Shows the about screen: onCreateView inflates the layout, onViewCreated fills the version and
 * update-date labels and makes the account row open the logout dialog, and onActivityCreated sets
 * the host's center title.
 */
package com.valmelor.sdk.plugin.center

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import java.lang.reflect.Method

/**
 * 关于我们界面的Fragment
 *
 */
class AboutUsFrag : BaseCenterFrag() {

    companion object {

        fun newInstance(): AboutUsFrag = AboutUsFrag()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.plugin_frag_about_us, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The version is looked up again each time the view is created, and any failure in that
        // lookup shows the bundled fallback text instead.
        getView().findViewById<TextView>(R.id.plugin_version).setText(getSDKVersion())
        getView().findViewById<TextView>(R.id.plugin_update_date).setText("2020.2.24")
        getView().findViewById<RelativeLayout>(R.id.switchAccount).setOnClickListener{
            LogoutDialog.newInstance().show(activity.supportFragmentManager)
        }
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        centerHost.setCenterTitle(R.string.plugin_func_about)
    }

    // Reads the version from the host SDK by reflection, falling back to the bundled value
    private fun getSDKVersion(): String {
        return try {
            val clazz = Class.forName("com.valmelor.sdk.KYSDKVersion")
            val method: Method = clazz.getMethod("getSDKVersion")
            // Any exception here falls through to the catch, including a missing class or method,
            // or a null or non-String result failing the cast.
            method.invoke(clazz) as String
        } catch (e: Exception) {
            e.printStackTrace()
            "6.1.2"
        }
    }
}
