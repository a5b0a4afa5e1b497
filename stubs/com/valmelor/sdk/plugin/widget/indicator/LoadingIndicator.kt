// Stands in for the host SDK: a loading indicator of three pulsing balls.
package com.valmelor.sdk.plugin.widget.indicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

class LoadingIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    /** The name of the indicator's look; only the ball pulse exists here. */
    private var indicatorName: String? = null

    fun setIndicator(className: String) {
        indicatorName = className
    }

    fun setIndicatorColor(color: Int) {
        paint.color = color
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val d = resources.displayMetrics.density
        setMeasuredDimension(resolveSize((45 * d).toInt(), widthMeasureSpec), resolveSize((15 * d).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val r = minOf(width / 6f, height / 2f)
        val time = SystemClock.uptimeMillis()
        for (i in 0..2) {
            val phase = ((time + i * 120) % 750) / 750f
            val scale = 0.3f + 0.7f * Math.abs(1 - 2 * phase)
            canvas.drawCircle(width / 6f * (2 * i + 1), height / 2f, r * scale, paint)
        }
        if (visibility == VISIBLE) postInvalidateOnAnimation()
    }
}
