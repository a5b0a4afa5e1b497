/*
 * Activity base that shows and dismisses a LoadIndicatorDialog through the support fragment
 * manager, and lets subclasses decide whether it can be cancelled.
 */
package com.valmelor.sdk.plugin.center

import android.content.DialogInterface
import com.valmelor.sdk.plugin.base.ui.BaseActivity
import com.valmelor.sdk.plugin.base.ui.LoadIndicatorDialog
import com.valmelor.sdk.plugin.base.ui.LoadIndicatorView

open class BaseLoadIndicatorActivity : BaseActivity(),
    LoadIndicatorView,
    LoadIndicatorDialog.OnCancelListener {

    override fun showLoadIndicator() {
        val dialog = LoadIndicatorDialog.newInstance()
        dialog.isCancelable = loadingCanCancelable()
        dialog.show(supportFragmentManager)
    }

    override fun dismissLoadIndicator() {
        // The dialog is looked up by the tag "LoadIndicatorDialog", and nothing happens if no
        // fragment under that tag is a LoadIndicatorDialog.
        val df = supportFragmentManager.findFragmentByTag("LoadIndicatorDialog")
        if (df is LoadIndicatorDialog) {
            df.dismiss()
        }
    }

    /**
     * Read each time showLoadIndicator runs.
     */
    open fun loadingCanCancelable(): Boolean = true

    override fun onCancel(dialog: DialogInterface) {
        // empty
    }

}
