/*
 * Binds each CenterFunc of one panel page into a grid cell with an icon and a label. The message
 * entry also gets a pulsing badge while UNREAD is above zero. Taps go to the ItemActionHandler
 * along with the item and its adapter position. Items with no icon become disabled blank cells.
 * Each ItemHolder keeps its running animator so that a later bind can cancel it before the row
 * shows another item.
 */
package com.valmelor.sdk.plugin.center.adapter

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.valmelor.sdk.plugin.center.ItemActionHandler
import com.valmelor.sdk.plugin.UNREAD
import com.valmelor.sdk.plugin.center.CenterFunc
import com.valmelor.sdk.plugin.center.R
import android.support.v7.widget.RecyclerView

/**
 * 用户中心主面板item适配器
 */
class PanelItemAdapter(private val items: List<CenterFunc>) : RecyclerView.Adapter<PanelItemAdapter.ItemHolder>() {

    /**
     * Stays null until setItemActionHandler is called, and the safe call means taps before that do
     * nothing.
     */
    private var itemActionHandler: ItemActionHandler<CenterFunc>? = null

    fun setItemActionHandler(itemActionHandler: ItemActionHandler<CenterFunc>?) {
        this.itemActionHandler = itemActionHandler
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val inflater = LayoutInflater.from(parent.context)
        val root = inflater.inflate(R.layout.plugin_item_center_func, parent, false)
        return ItemHolder(root)
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val func = items[position]
        // The listener captures func and position at bind time, so it reports the item this row
        // showed when it was last bound.
        holder.itemView.setOnClickListener {
            itemActionHandler?.onItemClick(func, position)
        }
        // A non-positive icon, such as the -1 that PanelPageAdapter uses, disables the row and
        // clears the image so a recycled row does not keep an old icon.
        if (func.icon > 0) {
            holder.itemView.isEnabled = true
            holder.icon.setImageResource(func.icon)
        } else {
            //占位的item
            holder.itemView.isEnabled = false
            holder.icon.setImageDrawable(null)
        }
        // The label is set to empty text rather than left alone, because a recycled row may still
        // hold the previous item's text.
        if (func.str > 0) {
            holder.label.setText(func.str)
        } else {
            holder.label.setText("")
        }

        // A reused row drops the badge and its pulse of the item it showed before.
        holder.pulse?.cancel()
        holder.badge.visibility = View.GONE
        //当没有读过消息的时候
        if (func.str == R.string.plugin_func_message && UNREAD > 0) {
            val text = "我的消息(新)"
            val ssb = SpannableStringBuilder(text)
            // The span runs from index 4 to the text length of 7, so only the last three
            // characters, (新), turn red.
            ssb.setSpan(ForegroundColorSpan(Color.RED), 4, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            holder.label.text = ssb
            holder.badge.visibility = View.VISIBLE
            val animator = ObjectAnimator.ofFloat(holder.badge, "alpha", 0f, 0.5f, 1f, 0.5f, 0f)
            animator.duration = 1500
            // With infinite repeats in REVERSE mode, the 0 to 1 to 0 fade plays forward and then
            // backward, 1500 ms per pass, until it is cancelled.
            animator.repeatCount = ValueAnimator.INFINITE
            animator.repeatMode = ValueAnimator.REVERSE
            animator.start()
            // The animator is kept on the holder so that the next bind of this row can cancel it.
            holder.pulse = animator
        }
    }

    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {

        val icon: ImageView = view.findViewById(R.id.func_icon)

        val label: TextView = view.findViewById(R.id.func_label)

        val badge: View = view.findViewById(R.id.func_badge)

        var pulse: ObjectAnimator? = null
    }
}
