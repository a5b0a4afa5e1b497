/*
 * Shows an about screen with the SDK version name and release date, both read from package-level
 * values, and a switch-account entry that opens a logout dialog. The layout is inflated in
 * onCreateView, and the views are filled and wired in onViewCreated. The center title is set
 * later, in onActivityCreated, through hostImpl from BaseCenterFragment.
 */
package com.valmelor.sdk.plugin.center

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valmelor.sdk.plugin.base.ktx.requireActivity

class AboutUsFragment : BaseCenterFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater
        .inflate(R.layout.fragment_about_us, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val sdkVersionName: TextView = view.findViewById(R.id.sdk_version)
        val sdkReleaseDate: TextView = view.findViewById(R.id.sdk_release_date)
        sdkVersionName.text = com.valmelor.sdk.sdkVersionName
        sdkReleaseDate.text = com.valmelor.sdk.sdkReleaseDate
        view.findViewById<View>(R.id.switch_account).setOnClickListener {
            // The dialog is shown on the hosting activity's fragment manager, not on this
            // fragment's own child manager.
            LogoutDialog.newInstance().show(requireActivity().supportFragmentManager)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        hostImpl.setCenterTitle(R.string.features_about_us)
    }

    companion object {
        fun newInstance(): AboutUsFragment = AboutUsFragment()
    }
}
