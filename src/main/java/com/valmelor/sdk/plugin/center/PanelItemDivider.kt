/*
 * Spaces and paints grid lines between RecyclerView items. getItemOffsets reserves a gap to the
 * right of and below each cell, and onDraw paints the two drawables into exactly those gaps, so
 * both must use the same last-column and last-row rules. Positions come from the adapter, so the
 * pattern follows the item index.
 */
package com.valmelor.sdk.plugin.center

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Grid lines for a grid of spanCount columns (one cell per span): vertical is drawn between
 * columns, horizontal between rows, each as thick as its drawable's intrinsic size. No line
 * follows the last column or the last row.
 */
class PanelItemDivider(private val vertical: Drawable?, private val horizontal: Drawable?, private val spanCount: Int) :
        RecyclerView.ItemDecoration() {

    /**
     * Clamped at zero because a drawable with no intrinsic size, such as a colour, reports -1; a
     * null drawable also gives no gap.
     */
    private val verticalWidth = Math.max(0, vertical?.intrinsicWidth ?: 0)
    private val horizontalHeight = Math.max(0, horizontal?.intrinsicHeight ?: 0)

    private fun isLastColumn(pos: Int) = pos % spanCount == spanCount - 1

    /**
     * Example with spanCount 3 and 7 items: the last row index is (7 - 1) / 3 = 2, so only
     * position 6 is in the last row, while position 5 is in row 1 and keeps its bottom gap.
     */
    private fun isLastRow(pos: Int, count: Int) = pos / spanCount == (count - 1) / spanCount

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val pos = parent.getChildAdapterPosition(view)
        // A view with no adapter position gets no gap, and onDraw skips it the same way.
        if (pos == RecyclerView.NO_POSITION) return outRect.set(0, 0, 0, 0)
        outRect.set(0, 0, if (isLastColumn(pos)) 0 else verticalWidth, if (isLastRow(pos, state.itemCount)) 0 else horizontalHeight)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val pos = parent.getChildAdapterPosition(child)
            if (pos == RecyclerView.NO_POSITION) continue
            // The vertical line reaches down through the horizontal gap, so the crossing point of
            // two lines is filled.
            val right = if (isLastColumn(pos)) child.right else child.right + verticalWidth
            val bottom = if (isLastRow(pos, state.itemCount)) child.bottom else child.bottom + horizontalHeight
            if (!isLastColumn(pos)) vertical?.let {
                it.setBounds(child.right, child.top, right, bottom)
                it.draw(c)
            }
            if (!isLastRow(pos, state.itemCount)) horizontal?.let {
                it.setBounds(child.left, child.bottom, right, bottom)
                it.draw(c)
            }
        }
    }
}
