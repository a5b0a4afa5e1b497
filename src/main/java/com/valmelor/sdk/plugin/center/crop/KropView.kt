package com.valmelor.sdk.plugin.center.crop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.util.AttributeSet
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import com.valmelor.sdk.plugin.center.R

/**
 * Image cropper: a movable, zoomable bitmap under a fixed viewport of aspect
 * krop_aspectX:krop_aspectY, inset by krop_offset from the edges, with krop_overlayColor
 * shading the rest.
 */
class KropView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val imageView = ZoomableImageView(context)
    private val overlayView = OverlayView(context)
    private val aspectX: Int
    private val aspectY: Int
    private val offset: Float
    private var bitmap: Bitmap? = null

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.KropView)
        aspectX = Math.max(1, a.getInteger(R.styleable.KropView_krop_aspectX, 1))
        aspectY = Math.max(1, a.getInteger(R.styleable.KropView_krop_aspectY, 1))
        offset = a.getDimension(R.styleable.KropView_krop_offset, 0f)
        overlayView.color = a.getColor(R.styleable.KropView_krop_overlayColor, 0x99000000.toInt())
        a.recycle()
        addView(imageView, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        addView(overlayView, LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /** The part of the bitmap under the viewport, or null before a bitmap is shown and laid out. */
    val croppedBitmap: Bitmap?
        get() {
            val b = bitmap ?: return null
            val r = imageView.cropRect() ?: return null
            val left = Math.round(r.left).coerceIn(0, b.width - 1)
            val top = Math.round(r.top).coerceIn(0, b.height - 1)
            val w = Math.round(r.width()).coerceIn(1, b.width - left)
            val h = Math.round(r.height()).coerceIn(1, b.height - top)
            return Bitmap.createBitmap(b, left, top, w, h)
        }

    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        imageView.setBitmap(bitmap)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The largest rectangle of the aspect that fits inside the inset bounds, centred.
        val unit = Math.min((w - 2 * offset) / aspectX, (h - 2 * offset) / aspectY)
        val vw = Math.max(0f, unit * aspectX)
        val vh = Math.max(0f, unit * aspectY)
        val viewport = RectF((w - vw) / 2, (h - vh) / 2, (w + vw) / 2, (h + vh) / 2)
        overlayView.viewport.set(viewport)
        overlayView.invalidate()
        imageView.setViewport(viewport)
    }
}
