/*
 * Shows and dismisses a loading dialog for activities. Whether the dialog can be cancelled comes
 * from loadingCanCancelable, which subclasses can override and which defaults to true.
 */
package com.valmelor.sdk.plugin.center

import android.annotation.SuppressLint
import android.content.DialogInterface
import com.valmelor.sdk.plugin.BaseCallerAct
import com.valmelor.sdk.plugin.LoadIndicatorDialog
import com.valmelor.sdk.plugin.LoadIndicatorView

@SuppressLint("Registered")
open class BaseLoadIndicatorAct : BaseCallerAct(), LoadIndicatorView, LoadIndicatorDialog.OnCancelListener {

    override fun showLoadIndicator() {
        val dialog = LoadIndicatorDialog.newInstance()
        dialog.isCancelable = loadingCanCancelable()
        dialog.show(supportFragmentManager)
    }

    override fun dismissLoadIndicator() {
        // The dialog is found by the "LoadIndicatorDialog" tag, so only a dialog shown under that
        // tag is closed.
        val dialog = supportFragmentManager.findFragmentByTag("LoadIndicatorDialog")
        if (dialog is LoadIndicatorDialog) {
            dialog.dismiss()
        }
    }

    /**
     * Empty by default, so cancelling the dialog does nothing more unless a subclass overrides
     * this.
     */
    override fun onCancel(dialog: DialogInterface) {
    }

    open fun loadingCanCancelable(): Boolean = true

}
