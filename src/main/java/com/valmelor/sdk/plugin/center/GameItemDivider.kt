package com.valmelor.sdk.plugin.center

import android.content.Context

import com.valmelor.sdk.plugin.widget.BaseVerticalDivider
import android.support.v7.widget.RecyclerView

internal class GameItemDivider(ctx: Context): BaseVerticalDivider(ctx) {

    /**
     * Skips the divider after the last position, judged against the adapter's item count.
     */
    override fun isNeedDraw(parent: RecyclerView, itemViewType: Int, position: Int): Boolean {
        val totalCount = parent.adapter?.itemCount ?: 0
        return position != totalCount - 1
    }
}
