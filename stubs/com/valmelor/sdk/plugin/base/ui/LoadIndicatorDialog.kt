// Stands in for the host SDK: the modal loading indicator and the interface of screens that show it.
// The old `com.valmelor.sdk.plugin` names are this same interface and a subclass of this dialog.
package com.valmelor.sdk.plugin.base.ui

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

interface LoadIndicatorView {
    fun showLoadIndicator()
    fun dismissLoadIndicator()
}

open class LoadIndicatorDialog : DialogFragment() {

    /** Implemented by the host activity to hear that the user cancelled the dialog. */
    interface OnCancelListener {
        fun onCancel(dialog: DialogInterface)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ProgressBar(inflater.context)

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        (activity as? OnCancelListener)?.onCancel(dialog)
    }

    fun show(fm: FragmentManager) = show(fm, TAG)

    companion object {
        const val TAG = "LoadIndicatorDialog"

        fun newInstance() = LoadIndicatorDialog()
    }
}
