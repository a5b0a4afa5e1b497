package com.valmelor.sdk.plugin.center.crop

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * Shades everything outside the viewport with one colour; it takes no touches, so they reach the
 * image below.
 */
class OverlayView(context: Context) : View(context) {

    val viewport = RectF()
    private val paint = Paint()

    var color: Int
        get() = paint.color
        set(value) {
            paint.color = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, w, viewport.top, paint)
        canvas.drawRect(0f, viewport.bottom, w, h, paint)
        canvas.drawRect(0f, viewport.top, viewport.left, viewport.bottom, paint)
        canvas.drawRect(viewport.right, viewport.top, w, viewport.bottom, paint)
    }
}
