/*
 * A static explanation screen in the center: it only inflates its layout and sets no click
 * handlers, data or host title here.
 */
package com.valmelor.sdk.plugin.center

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class MinorFcmExplainFragment : BaseCenterFragment() {

    companion object {
        fun newInstance() = MinorFcmExplainFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_minor_fcm_explain, container, false)
    }

}
