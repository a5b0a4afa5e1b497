/*
 * Binds a list of `Feature` cells into a grid, reusing cell views through a tag-held `ViewHolder`.
 * Cells whose ids are not positive render as blank, disabled placeholders. Three titles get a
 * badge. The messages badge pulses and its title turns partly red when the cached profile has
 * unread messages. The gift badge follows a flag changed through `setGiftBadgeVisibility`, and the
 * account-safety badge is fixed at construction.
 */
package com.valmelor.sdk.plugin.center

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.valmelor.sdk.plugin.base.PluginCache

class FeaturesItemAdapter(
    private val items: List<Feature>,
    private val accountSecurityBadgeVisible: Boolean
) : BaseAdapter() {
    /**
     * Starts hidden; only `setGiftBadgeVisibility` changes it.
     */
    private var giftBadgeVisible = false

    fun setGiftBadgeVisibility(visible: Boolean) {
        giftBadgeVisible = visible
        // Forces the grid to call `getView` again so the new flag reaches the gift cell.
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Feature {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are just positions, so they are unique only within this adapter's list.
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = LayoutInflater.from(parent.context)
        var view = convertView
        val holder: ViewHolder
        // A fresh view gets a holder stored in its tag; a recycled view reuses that holder instead
        // of repeating the `findViewById` lookups.
        if (null == view) {
            view = inflater.inflate(R.layout.item_feature, parent, false)
            holder = ViewHolder(view!!)
            view.tag = holder
        } else {
            holder = view.tag as ViewHolder
        }
        val feature = items[position]
        // Fillers carry -1. Their icon is cleared so a recycled cell does not keep a previous
        // icon, and the cell view is disabled.
        if (feature.iconRes > 0) {
            view.isEnabled = true
            holder.icon.setImageResource(feature.iconRes)
        } else {
            view.isEnabled = false
            holder.icon.setImageDrawable(null)
        }
        if (feature.titleRes > 0) {
            holder.name.setText(feature.titleRes)
        } else {
            // Also cleared so a recycled cell does not show the previous title.
            holder.name.text = ""
        }

        // A recycled cell stops the pulse of the badge it showed before.
        holder.pulse?.cancel()
        // Hidden first, so when unread is zero the badge stays hidden and the plain title from
        // above remains.
        if (feature.titleRes == R.string.features_message) {
            holder.badge.visibility = View.GONE
            // 有未读消息时显示小红点，文案为“我的消息(新)”，其中“(新)”文字为红色。
            if (PluginCache.getUserProfile().unread > 0) {
                val wholeText = "我的消息(新)"
                val span = SpannableStringBuilder(wholeText)
                val red = ForegroundColorSpan(Color.RED) // 需要改变的部分 显示红色
                // The text has 7 characters. Indices 4 to 7 cover "(新)", so only that suffix turns
                // red.
                span.setSpan(red, 4, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                holder.name.text = span
                holder.badge.visibility = View.VISIBLE

                // apply alpha animation ~~~
                val animator = ObjectAnimator.ofFloat(holder.badge, "alpha",
                        0f, 0.5f, 1f, 0.5f, 0f)
                // One pass lasts 1500 ms, and alpha follows 0, 0.5, 1, 0.5, 0. Infinite `REVERSE`
                // repeat then plays it back the other way without end.
                animator.duration = 1500L
                animator.repeatCount = ValueAnimator.INFINITE
                animator.repeatMode = ValueAnimator.REVERSE
                animator.start()
                // Kept on the holder so the next bind of this cell can cancel it.
                holder.pulse = animator
            }
        } else if (feature.titleRes == R.string.features_gift) {
            // 礼包小红点
            holder.badge.visibility = if (!giftBadgeVisible) View.GONE else View.VISIBLE
        } else if (feature.titleRes == R.string.features_account_safe) {
            // 安全中心小红点
            holder.badge.visibility = if (!accountSecurityBadgeVisible) View.GONE else View.VISIBLE
        } else {
            // Every other title, including fillers, shows no badge.
            holder.badge.visibility = View.GONE
        }
        return view
    }

    /**
     * `pulse` holds the running badge animation for this cell, or null if none was started.
     */
    private class ViewHolder(view: View) {
        val icon: ImageView = view.findViewById(R.id.feature_icon)
        val name: TextView = view.findViewById(R.id.feature_name)
        val badge: View = view.findViewById(R.id.badge)
        var pulse: ObjectAnimator? = null
    }

}
