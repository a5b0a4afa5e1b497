/*
 * Shows a dialog that lists the feedback problem types, which are read from a string array
 * resource. Tapping an item reports its text and zero-based position to the host, then dismisses
 * the dialog. The host only receives the callback if the context the dialog is attached to
 * implements OnProblemSelectListener. Otherwise a tap just closes the dialog.
 */
package com.valmelor.sdk.plugin.center.feedback

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.util.DensityUtils
import kotlinx.android.synthetic.main.plugin_dialog_problem_types.*

class ProblemTypesDialog : DialogFragment() {
    private var onProblemSelectListener: OnProblemSelectListener? = null
    public override fun onAttach(ctx: Context) {
        super.onAttach(ctx)
        // The listener is taken from the context during onAttach rather than passed in.
        if (ctx is OnProblemSelectListener) {
            onProblemSelectListener = ctx
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.Center_Dialog)
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            // The dialog is sized to 80% of the screen width. On a screen 1080 pixels wide that is
            // 864 pixels, truncated to an Int. The height wraps its content.
            val width = (resources.displayMetrics.widthPixels * .8).toInt()
            dialog.window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.window.setGravity(Gravity.CENTER)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.plugin_dialog_problem_types, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        card.setCardBackgroundColor(Color.WHITE)
        card.setRadius(DensityUtils.dip2px(2f).toFloat())
        card.cardElevation = 0f
        card.setPreventCornerOverlap(true)
        val items = resources.getStringArray(R.array.plugin_feedback_problem_types)
        listView.adapter = ArrayAdapter(
            activity, R.layout.plugin_item_sample_text, items
        )
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                onProblemSelectListener?.onProblemSelected(items[position], position)
                dismiss()
            }
    }

    fun show(fm: FragmentManager) {
        // The fixed TAG is used as the fragment tag for every instance.
        super.show(fm, TAG)
    }

    interface OnProblemSelectListener {
        /* 当选中某个问题时调用  */
        fun onProblemSelected(problem: String, pos: Int)
    }

    companion object {
        private const val TAG = "ProblemTypesDialog"
        /** 返回dialog的实例  */
        fun newInstance(): ProblemTypesDialog {
            return ProblemTypesDialog()
        }
    }
}
