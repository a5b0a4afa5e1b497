/*
 * Feeds the picture grid of the complaint screen from a list of image URIs, newest first. It shows
 * the pictures followed by an add tile, and drops the add tile once three pictures are held. Taps
 * are passed to a CapturesActionHandler, which does the picking and deleting and then calls add or
 * delete back here.
 */
package com.valmelor.sdk.plugin.center.complaint

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.ext.loadImage
import android.support.v7.widget.RecyclerView

class ComplaintCapturesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * The layout IDs double as view types, so the two types are distinct ints.
         */
        private val ADD_TYPE = R.layout.plugin_item_add
        private val IMAGE_TYPE = R.layout.plugin_item_image
    }

    private val mItems = ArrayList<Uri>()
    private var mActionHandler: CapturesActionHandler? = null

    fun setActionHandler(actionHandler: CapturesActionHandler) {
        this.mActionHandler = actionHandler
    }

    override fun getItemCount(): Int {
        // An extra slot holds the add tile until three pictures are held. For example, 2 items
        // give 3 slots and 3 items also give 3.
        return if (mItems.size < 3) mItems.size + 1 else 3
    }

    override fun getItemViewType(position: Int): Int {
        // With 0 items the only slot is the add tile. With 1 or 2 items only the last slot is the
        // add tile. From 3 items on, every slot is a picture.
        return if (mItems.size != 0 && (mItems.size !in 1..2 || position != itemCount - 1)) IMAGE_TYPE else ADD_TYPE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == ADD_TYPE) {
            val itemView = inflater.inflate(R.layout.plugin_item_add, parent, false)
            AddBtnHolder(itemView)
        } else {
            val itemView = inflater.inflate(R.layout.plugin_item_image, parent, false)
            CaptureHolder(itemView)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == ADD_TYPE) {
            holder.itemView.setOnClickListener {
                mActionHandler?.onAddClick()
            }
        } else {
            val uri = mItems[position]
            holder as CaptureHolder
            // Reads the holder's position at tap time rather than the bound position, so a tile
            // that moved after another deletion removes the right item.
            holder.delete.setOnClickListener { mActionHandler?.onDeleteClick(holder.adapterPosition) }
            loadImage(holder.image, uri)
        }
    }

    fun add(uri: Uri) {
        mItems.add(0, uri)
        // Once the list reaches three items the add tile turns into a picture, which a single
        // insert notice cannot describe, so the whole list is rebound.
        if (mItems.size < 3) notifyItemInserted(0) else notifyDataSetChanged()
    }

    fun delete(pos: Int) {
        mItems.removeAt(pos)
        // A full rebind because removing from a full list brings the add tile back.
        notifyDataSetChanged()
    }

    fun itemSize(): Int {
        return mItems.size
    }

    fun items(): ArrayList<Uri> {
        return mItems
    }

    private class AddBtnHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private class CaptureHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById<ImageView>(R.id.pc_image)!!
        val delete: ImageView = itemView.findViewById<ImageView>(R.id.pc_delete)!!
    }

    interface CapturesActionHandler {
        fun onAddClick()
        fun onDeleteClick(pos: Int)
    }

}
