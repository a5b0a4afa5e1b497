/*
 * Shows one Gift in a dialog: its icon, content, optional usage text and code, a button that
 * copies the code to the clipboard, and five share buttons. Callers build it with newInstance,
 * which stores the gift in the arguments. onCreate reads the gift back into mGift before
 * onViewCreated fills the views from it. Share button backgrounds are tinted when the view is
 * created, and each click calls the matching ShareHelper method.
 */
package com.valmelor.sdk.plugin.center.gift

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.valmelor.sdk.plugin.base.ktx.copyText
import com.valmelor.sdk.plugin.base.ktx.loadFormUrl
import com.valmelor.sdk.plugin.base.ktx.requireContext
import com.valmelor.sdk.plugin.base.ktx.toast
import com.valmelor.sdk.plugin.center.BaseMinWidthDialog
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.center.internal.Gift

class GiftDisplayDialog : BaseMinWidthDialog() {

    companion object {
        private const val KEY_GIFT = "GIFT"

        /**
         * The gift travels in the arguments bundle so the framework can recreate the dialog with
         * it. A dialog built without this has null arguments and fails in onCreate.
         */
        fun newInstance(gift: Gift) = GiftDisplayDialog().apply {
            arguments = Bundle().apply {
                putParcelable(KEY_GIFT, gift)
            }
        }
    }

    private lateinit var mGift: Gift

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // onViewCreated runs after onCreate and reads mGift throughout, so a missing gift fails
        // here, at creation, instead of later.
        mGift = arguments?.getParcelable(KEY_GIFT)
            ?: throw IllegalArgumentException("what the fuck")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_gift_show, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val giftIcon: ImageView = view.findViewById(R.id.gift_icon)
        val giftContent: TextView = view.findViewById(R.id.gift_content)
        val giftUsage: TextView = view.findViewById(R.id.gift_usage)
        val giftCode: TextView = view.findViewById(R.id.gift_code)

        val qqShareBtn = view.findViewById<View>(R.id.share_qq)
        val qzoneShareBtn = view.findViewById<View>(R.id.share_qzone)
        val wxShareBtn = view.findViewById<View>(R.id.share_wx)
        val wxCircleShareBtn = view.findViewById<View>(R.id.share_circle)
        val wbShareBtn = view.findViewById<View>(R.id.share_wb)
        // Each button gets the color at the same index, so both lists must keep the same order and
        // length. Every Long here is above Int.MAX_VALUE, so toInt keeps the low 32 bits and gives
        // a negative Int in the packed ARGB form setColor takes. For example, 4282371927L becomes
        // 4282371927 − 4294967296 = −12595369. A button whose background is not a GradientDrawable
        // keeps its background unchanged.
        arrayOf(
            wxShareBtn,
            wxCircleShareBtn,
            wbShareBtn,
            qzoneShareBtn,
            qqShareBtn
        ).forEachIndexed { i, button ->
            val colors = longArrayOf(
                4282371927L,
                4279552414L,
                4294273128L,
                4293835309L,
                4279416821L
            )
            (button.background as? GradientDrawable)?.setColor(colors[i].toInt())
        }
        giftIcon.loadFormUrl(mGift.icon)
        giftContent.text = mGift.content
        // A TextView with marquee ellipsizing scrolls only while it is selected.
        giftContent.isSelected = true
        // Null or empty usage hides the row entirely instead of leaving a blank line.
        if (mGift.usage.isNullOrEmpty()) {
            giftUsage.visibility = View.GONE
        } else {
            giftUsage.text = mGift.usage
        }
        giftCode.text = mGift.code
        view.findViewById<View>(R.id.copy_gift_code).setOnClickListener {
            requireContext().copyText(mGift.code)
            toast("礼包码已复制到剪切板")
        }
        qqShareBtn.setOnClickListener {
            ShareHelper.shareToQQ()
        }
        qzoneShareBtn.setOnClickListener {
            ShareHelper.shareToQzone()
        }
        wxShareBtn.setOnClickListener {
            ShareHelper.shareToWx()
        }
        wxCircleShareBtn.setOnClickListener {
            ShareHelper.shareToWxCircle()
        }
        wbShareBtn.setOnClickListener {
            ShareHelper.shareToWb()
        }
    }

    fun show(fm: FragmentManager) {
        // Shows the dialog with a null tag, so findFragmentByTag cannot find it later.
        super.show(fm, null)
    }

}
