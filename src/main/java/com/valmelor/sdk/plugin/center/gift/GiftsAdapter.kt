/*
 * Adapts a fixed list of Gift objects to ListView rows. getView reuses recycled rows through a
 * GiftItemHolder kept in the view's tag, so findViewById runs only when a row is inflated.
 * bindGift fills each row and routes button clicks to the ItemActionHandler set through
 * setItemClickHandler.
 */
package com.valmelor.sdk.plugin.center.gift

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.valmelor.sdk.plugin.base.ktx.loadFormUrl
import com.valmelor.sdk.plugin.center.ItemActionHandler
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.center.internal.Gift

class GiftsAdapter(private val gifts: List<Gift>) : BaseAdapter() {

  /**
   * This stays null until setItemClickHandler is called, and clicks made before then are dropped.
   */
  private var mItemClickHandler: ItemActionHandler<Gift>? = null

  fun setItemClickHandler(itemActionHandler: ItemActionHandler<Gift>) {
    mItemClickHandler = itemActionHandler
  }

  override fun getCount(): Int {
    return gifts.size
  }

  override fun getItem(position: Int): Gift {
    return gifts[position]
  }

  /**
   * The ids are list positions, so they are unique only within this list.
   */
  override fun getItemId(position: Int): Long {
    return position.toLong()
  }

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    val outView: View
    val holder: GiftItemHolder?
    if (convertView == null) {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.item_gift, parent, false)
      holder = GiftItemHolder(view)
      view.tag = holder
      outView = view
    } else {
      // The safe cast means a recycled view whose tag is not a holder is returned without binding.
      holder = convertView.tag as? GiftItemHolder
      outView = convertView
    }

    if (holder != null) {
      bindGift(holder, position)
    }
    return outView
  }

  private fun bindGift(holder: GiftItemHolder, position: Int) {
    val gift = getItem(position)
    loadFormUrl(holder.icon, gift.icon)
    holder.title.text = gift.title
    holder.content.text = gift.content

    // For example, residuePercent 35 sets the bar's progress to 35 and the label to "剩余35%",
    // because "%%" prints a literal percent sign.
    val residuePercent = gift.residuePercent
    holder.residueBar.progress = residuePercent
    holder.residue.text = String.format("剩余%d%%", residuePercent)

    // got() sets both the checked state and the label, so a row shows the second label exactly
    // when it is checked.
    holder.getBtn.isChecked = gift.got()
    holder.getBtn.text = if (gift.got()) "查看" else "领取"
    // The listener is replaced on every bind, so a recycled row reports its current gift and
    // position instead of stale ones.
    holder.getBtn.setOnClickListener {
      mItemClickHandler?.onItemClick(gift, position)
    }
  }

  class GiftItemHolder(view: View) {
    val icon: ImageView = view.findViewById(R.id.gift_icon)
    val title: TextView = view.findViewById(R.id.gift_title)
    val residueBar: ProgressBar = view.findViewById(R.id.gift_residue_bar)
    val residue: TextView = view.findViewById(R.id.gift_residue)
    val content: TextView = view.findViewById(R.id.gift_content)
    val getBtn: CheckedTextView = view.findViewById(R.id.gift_get)
  }
}
