/*
 * A GridView that draws a one-pixel light grey line along the bottom and right edges of each
 * visible child, so the cells look separated by a grid. The lines are painted before
 * super.dispatchDraw, so the children are drawn over them.
 */
package com.valmelor.sdk.plugin.center.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.GridView

class DividerGridView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : GridView(context, attrs, defStyleAttr)  {

    private val mDividerPaint = Paint()

    init {
        mDividerPaint.color = Color.parseColor("#dddddd")
        mDividerPaint.strokeWidth = 1f
    }

    override fun dispatchDraw(canvas: Canvas) {
        var child:View
        for (i in 0 until childCount){
            child = getChildAt(i)
            val top = child.top
            val bottom = child.bottom
            val left = child.left
            val right = child.right
            canvas.drawLine(left.toFloat(),bottom.toFloat(),right.toFloat(),bottom.toFloat(),mDividerPaint)
            // Each cell draws only its bottom and right edges. A neighbouring cell's edge supplies
            // the line between two cells.
            canvas.drawLine(right.toFloat(),top.toFloat(),right.toFloat(),bottom.toFloat(),mDividerPaint)
        }

        super.dispatchDraw(canvas)
    }

}
