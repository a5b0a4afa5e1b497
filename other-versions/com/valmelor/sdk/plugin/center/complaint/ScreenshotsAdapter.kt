/*
 * Backs a list of screenshot URIs, showing at most three positions, with a trailing add tile while
 * fewer than three are held. getCount and getItemViewType decide the layout together: with n
 * stored URIs below three there are n+1 positions and the last is the add tile, and at three or
 * more every shown position is an image. add and the delete buttons both change mItems and then
 * call notifyDataSetChanged, so the view asks again for count and types.
 */
package com.valmelor.sdk.plugin.center.complaint

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import com.valmelor.sdk.plugin.base.ktx.loadFormUri
import com.valmelor.sdk.plugin.center.R

/**
 * 截图适配器
 */
internal class ScreenshotsAdapter : BaseAdapter() {

    companion object {

        /**
         * The layout resource IDs also serve as view-type values, so getView compares types
         * against them directly.
         */
        private val VIEW_TYPE_ADD = R.layout.item_add_screenshot
        private val VIEW_TYPE_IMAGE = R.layout.item_screenshot
    }

    private val mItems: MutableList<Uri> = mutableListOf()

    override fun getItem(position: Int): Any {
        if (getItemViewType(position) == VIEW_TYPE_IMAGE) {
            return mItems[position]
        } else {
            return Any()
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // 空白状态，仅显示添加视图
        return if (mItems.isEmpty()) {
            VIEW_TYPE_ADD
        } else {
            // Example: two URIs give a count of 3, so position 2 is the add tile and positions 0
            // and 1 are images.
            when (itemSize()) {
                in 1..2 -> {
                    if (position == count - 1) {
                        VIEW_TYPE_ADD
                    } else {
                        VIEW_TYPE_IMAGE
                    }
                }
                else -> VIEW_TYPE_IMAGE
            }
        }
    }

    override fun getCount(): Int {
        // 最多 3 项，未满时多一个添加项
        return when {
            // Example: four stored URIs still yield 3 positions, so only indices 0 to 2 are shown.
            mItems.size >= 3 -> 3
            else -> mItems.size + 1
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val ctx = parent.context
        val inflater = LayoutInflater.from(ctx)

        if (getItemViewType(position) == VIEW_TYPE_ADD) {
            return inflater.inflate(R.layout.item_add_screenshot, parent, false)
        }

        val itemView = inflater.inflate(R.layout.item_screenshot, parent, false)
        val image = itemView.findViewById<ImageView>(R.id.abc_image)
        val delete = itemView.findViewById<View>(R.id.abc_delete)
        image.loadFormUri(mItems[position])

        delete.setOnClickListener {
            // Removes the URI at the position this row was built for and refreshes, which brings
            // the add tile back once fewer than three remain.
            mItems.removeAt(position)
            notifyDataSetChanged()
        }

        return itemView
    }

    fun add(uri: Uri) {
        // Inserting at index 0 puts the newest screenshot first and keeps the add tile at the end.
        mItems.add(0, uri)
        notifyDataSetChanged()
    }

    fun itemSize(): Int {
        return mItems.size
    }

    /**
     * 返回所有截图
     */
    fun items(): List<Uri> {
        // Returns the backing list itself, so later add or delete calls show through the returned
        // reference.
        return mItems
    }
}
