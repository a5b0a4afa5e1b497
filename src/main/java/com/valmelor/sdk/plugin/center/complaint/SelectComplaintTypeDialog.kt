/*
 * A DialogFragment that lists the complaint types from a string array. In onAttach the host
 * activity becomes the listener if it implements OnComplaintSelectListener. Tapping a row passes
 * the row text and its index to that listener and then dismisses the dialog. With no such host, a
 * tap only dismisses. onStart sizes the window, and onViewCreated styles the card and fills the
 * list.
 */
package com.valmelor.sdk.plugin.center.complaint

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v7.widget.CardView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.util.DensityUtils

/**
 * Lists the complaint types; a tap reports the type and its 0-based index to the host activity
 * (when it implements OnComplaintSelectListener) and closes the dialog.
 */
class SelectComplaintTypeDialog : DialogFragment() {
    private var onComplaintSelectListener: OnComplaintSelectListener? = null
    public override fun onAttach(ctx: Context) {
        super.onAttach(ctx)
        if (ctx is OnComplaintSelectListener) {
            onComplaintSelectListener = ctx
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.Center_Dialog)
    }

    override fun onStart() {
        super.onStart()
        // The dialog is null when the fragment is not shown as a dialog, so the window is sized
        // only when it exists.
        val dialog = dialog
        if (dialog != null) {
            // 80% of screen width.
            val width = (resources.displayMetrics.widthPixels * .8).toInt()
            dialog.window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.window.setGravity(Gravity.CENTER)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.plugin_dialog_complaint_types, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view is the one inflated in onCreateView, so it is present here despite the nullable
        // type.
        val card = view!!.findViewById<CardView>(R.id.complaint_card)
        card.setCardBackgroundColor(Color.WHITE)
        card.setRadius(DensityUtils.dip2px(2f).toFloat())
        card.cardElevation = 0f
        card.setPreventCornerOverlap(true)
        val items = resources.getStringArray(R.array.plugin_complaint_types)
        val listView = view.findViewById<ListView>(R.id.listView)
        // No text view id is given, so ArrayAdapter needs the root of plugin_item_sample_text to
        // be a TextView.
        listView.adapter = ArrayAdapter(activity, R.layout.plugin_item_sample_text, items)
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                onComplaintSelectListener?.onComplaintSelected(items[position], position)
                dismiss()
            }
    }

    /**
     * Shows with the fixed TAG, so a FragmentManager can find this dialog by that tag.
     */
    fun show(fm: FragmentManager) {
        super.show(fm, TAG)
    }

    interface OnComplaintSelectListener {
        /** Called with the chosen type and its 0-based index. */
        fun onComplaintSelected(complaint: String, pos: Int)
    }

    /**
     * newInstance takes no arguments; the dialog keeps no state besides the listener set in
     * onAttach.
     */
    companion object {
        private const val TAG = "SelectComplaintTypeDialog"
        fun newInstance(): SelectComplaintTypeDialog {
            return SelectComplaintTypeDialog()
        }
    }
}
