/*
 * Dialog base that drops the title and applies the Dialog style. Each time it starts, it sizes its
 * window by the game activity's orientation, centered and as tall as its content.
 */
package com.valmelor.sdk.plugin.center

import android.content.res.Configuration
import android.graphics.Point
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.ViewGroup
import com.valmelor.sdk.plugin.base.PluginHostCompat
import com.valmelor.sdk.plugin.base.ktx.requireActivity
import com.valmelor.sdk.util.dp

open class BaseMinWidthDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.Dialog)
    }

    /**
     * onStart runs after the dialog has been created, so its window can be sized here.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val size = Point()
            requireActivity().windowManager.defaultDisplay.getSize(size)
            // In portrait the width is 85% of the display, so a 1080 px wide display gives 918 px;
            // any other orientation uses a fixed 300.dp.
            val width = if (PluginHostCompat.gameActivityOrientation == Configuration.ORIENTATION_PORTRAIT) {
                (size.x * 0.85).toInt()
            } else {
                300.dp.toInt()
            }
            val window = dialog.window
            window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            window?.setGravity(Gravity.CENTER)
        }
    }

}
