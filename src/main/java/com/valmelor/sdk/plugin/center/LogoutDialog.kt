/*
 * Asks the user to confirm logging out. Cancel only dismisses the dialog, while confirm calls
 * logout and then finishes the hosting activity. onCreate picks a frameless style, onStart sizes
 * the window once the dialog exists, and onViewCreated binds the two buttons.
 */
package com.valmelor.sdk.plugin.center

import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.valmelor.sdk.plugin.logout
import com.valmelor.sdk.util.DensityUtils
import android.support.v7.widget.CardView

class LogoutDialog : DialogFragment() {

    companion object {
        fun newInstance() = LogoutDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Center_Dialog)
    }

    override fun onStart() {
        super.onStart()
        // Sizing waits until onStart because the dialog and its window exist by then. The ?. calls
        // skip it when either is null.
        dialog?.apply {
            val screenWidth = resources.displayMetrics.widthPixels
            // Portrait uses 75% of the current screen width, so a 1080 px wide screen gives 810
            // px. Any other orientation uses a fixed 300 dp converted to pixels, so the dialog
            // does not stretch across a wide landscape screen.
            val w = when (resources.configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> (screenWidth * 0.75).toInt()
                else -> DensityUtils.dip2px(300f)
            }
            window?.setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT)
            window?.setGravity(Gravity.CENTER)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.plugin_dialog_logout, container, false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<CardView>(R.id.card).setCardBackgroundColor(Color.WHITE)
        this.view!!.findViewById<Button>(R.id.pc_cancel).setOnClickListener {
            dismiss()
        }
        this.view!!.findViewById<Button>(R.id.pc_ok).setOnClickListener {
            // logout runs first, then the host activity is finished, which also takes this dialog
            // away.
            logout()
            activity!!.finish()
        }
    }

    /**
     * The tag is null, so this dialog cannot later be found with findFragmentByTag.
     */
    fun show(fm: FragmentManager) = super.show(fm, null)

}
