/*
 * Shows one gift bag's icon, content, usage and code in a centred dialog, with a button that
 * copies the code and five buttons that share through ShareHelper. newInstance stores the GiftBag
 * in the arguments bundle and onCreate reads it back into mGift, so the dialog has to be built
 * through newInstance before it is shown. Then onStart sizes the window, and onViewCreated styles
 * the card, fills the texts and wires every click.
 */
package com.valmelor.sdk.plugin.center.gift

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.valmelor.sdk.plugin.bean.GiftBag
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.ext.loadImage
import com.valmelor.sdk.plugin.ext.toast
import com.valmelor.sdk.util.DensityUtils
import android.support.v7.widget.CardView

class GiftCodeDisplayDialog : DialogFragment() {

    private lateinit var mGift: GiftBag

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Center_Dialog)
        // Depends on the bundle that newInstance sets; if the bundle or the gift is missing, the
        // !! throws and the dialog is never created.
        mGift = arguments.getParcelable<GiftBag>(KEY_GIFT)!!
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the width follows the current display: a 1080 px wide display
        // gives (1080 * 0.85).toInt() = 918 px, and the height wraps the content.
        dialog?.window?.let { window ->
            val size = Point()
            window.windowManager.defaultDisplay.getSize(size)
            with(window) {
                setGravity(Gravity.CENTER)
                setLayout((size.x * 0.85).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.plugin_dialog_gift_code, container, false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Uses the fragment's own root view rather than the nullable parameter; both refer to the
        // view returned by onCreateView.
        val card: CardView = this.view.findViewById(R.id.gift_card)
        card.setCardBackgroundColor(Color.WHITE)
        // A corner radius of 4 dp, converted to pixels, with no shadow.
        card.radius = DensityUtils.dip2px(4f).toFloat()
        card.cardElevation = 0f
        card.preventCornerOverlap = true

        // Needs the inflated view, because it looks up the five share buttons by id.
        setSharePlatformColor()

        this.view.findViewById<ImageView>(R.id.gift_icon).loadImage(mGift.icon)
        this.view.findViewById<TextView>(R.id.gift_content).text = mGift.content
        this.view.findViewById<TextView>(R.id.gift_usage).text = mGift.usage
        this.view.findViewById<TextView>(R.id.gift_code).text = mGift.code

        this.view.findViewById<Button>(R.id.copy_code).setOnClickListener {
            val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip has no label and carries only the gift code as plain text; the toast
            // confirms the copy.
            val clipData = ClipData.newPlainText(null, mGift.code)
            cm.setPrimaryClip(clipData)
            toast("礼包码复制成功")
        }

        // Each share button hands off to ShareHelper, which starts its own intent and shows its
        // own toast if that fails.
        this.view.findViewById<ImageView>(R.id.share_qq).setOnClickListener { ShareHelper.shareToQQ() }
        this.view.findViewById<ImageView>(R.id.share_qzone).setOnClickListener { ShareHelper.shareToQzone() }

        this.view.findViewById<ImageView>(R.id.share_wx).setOnClickListener { ShareHelper.shareToWx() }
        this.view.findViewById<ImageView>(R.id.share_circle).setOnClickListener { ShareHelper.shareToWxCircle() }

        this.view.findViewById<ImageView>(R.id.share_wb).setOnClickListener { ShareHelper.shareToWb() }
    }

    /**
     * Shows with a null tag, so the dialog cannot be found again by tag through the
     * FragmentManager.
     */
    fun show(fm: FragmentManager) {
        super.show(fm, null)
    }

    private fun setSharePlatformColor() {
        val views: Array<ImageView> = arrayOf(
            view.findViewById(R.id.share_wx),
            view.findViewById(R.id.share_circle),
            view.findViewById(R.id.share_wb),
            view.findViewById(R.id.share_qzone),
            view.findViewById(R.id.share_qq)
        )
        // The colours pair by index with the views above, so both arrays must keep the same order.
        // They are Long literals because values such as 0xff3FCF57 are above Int.MAX_VALUE, and
        // toInt() keeps the low 32 bits as the ARGB int.
        val colors: Array<Long> = arrayOf(0xff3FCF57, 0xff14C99E, 0xffF56868, 0xffEEBA2D, 0xff12B7F5)
        // Only backgrounds that are a GradientDrawable get tinted; any other background is left as
        // it is.
        views.forEachIndexed { index, view ->
            when (val background = view.background) {
                is GradientDrawable -> background.setColor(colors[index].toInt())
            }
        }
    }

    companion object {

        private const val KEY_GIFT = "GIFT"

        /**
         * Builds the dialog with the gift parcelled under KEY_GIFT, which is where onCreate looks
         * for it.
         */
        fun newInstance(gift: GiftBag): GiftCodeDisplayDialog {
            return GiftCodeDisplayDialog().apply {
                arguments = Bundle().apply {
                    putParcelable(KEY_GIFT, gift)
                }
            }
        }
    }
}
