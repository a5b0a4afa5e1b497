// Stands in for the host SDK: the old plug-in API's widgets.
package com.valmelor.sdk.plugin.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.support.annotation.StringRes
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView

/** The base library's LoadingButton under its old name, with the old label members. */
class LoadingButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    com.valmelor.sdk.plugin.base.widget.LoadingButton(context, attrs) {

    var label: CharSequence?
        get() = text
        set(value) {
            text = value
        }

    fun setLabel(label: String) {
        text = label
    }

    fun setLabel(@StringRes res: Int) = setText(res)

    /** [size] in sp. */
    fun setLabelTextSize(size: Int) = setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
}

/** An ImageView drawn inside a circle. */
class CircleImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    private val clip = Path()

    override fun onDraw(canvas: Canvas) {
        clip.reset()
        clip.addCircle(width / 2f, height / 2f, minOf(width, height) / 2f, Path.Direction.CW)
        val count = canvas.save()
        canvas.clipPath(clip)
        super.onDraw(canvas)
        canvas.restoreToCount(count)
    }
}

/** A SwipeRefreshLayout whose "can scroll up" question goes to a given child. */
class ScrollChildSwipeRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwipeRefreshLayout(context, attrs) {
    private var scrollUpChild: View? = null

    fun setScrollUpChild(view: View) {
        scrollUpChild = view
    }

    override fun canChildScrollUp(): Boolean = scrollUpChild?.canScrollVertically(-1) ?: super.canChildScrollUp()
}

/** A 1dp line below each item of a vertical list for which [isNeedDraw] says so (position = child index). */
open class BaseVerticalDivider(ctx: Context) : RecyclerView.ItemDecoration() {
    private val size = Math.max(1, (ctx.resources.displayMetrics.density + 0.5f).toInt())
    private val paint = Paint().apply { color = 0xFFE5E5E5.toInt() }

    open fun isNeedDraw(parent: RecyclerView, itemViewType: Int, position: Int): Boolean = true

    private fun needDraw(parent: RecyclerView, child: View) =
        isNeedDraw(parent, parent.getChildViewHolder(child).itemViewType, parent.getChildAdapterPosition(child))

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, 0, if (needDraw(parent, view)) size else 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (needDraw(parent, child)) {
                c.drawRect(parent.paddingLeft.toFloat(), child.bottom.toFloat(),
                    (parent.width - parent.paddingRight).toFloat(), (child.bottom + size).toFloat(), paint)
            }
        }
    }
}
