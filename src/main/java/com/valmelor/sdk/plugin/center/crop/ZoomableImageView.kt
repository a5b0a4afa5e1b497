package com.valmelor.sdk.plugin.center.crop

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

/**
 * .75 lowers a value by a quarter; 1.25 raises it by a quarter.
 */
private const val SUPER_MIN_MULTIPLIER = .75f
private const val SUPER_MAX_MULTIPLIER = 1.25f

/** The largest zoom, as a multiple of the smallest one (the one where the image just covers the viewport). */
private const val MAX_ZOOM = 4f

/**
 * Shows a bitmap that one finger moves and two fingers zoom. While the fingers are down the zoom
 * may overshoot its limits by the multipliers above; when they lift, the image settles back so it
 * covers the whole viewport again.
 */
class ZoomableImageView(context: Context) : ImageView(context) {

    private val viewport = RectF()
    private val drawMatrix = Matrix()
    private var bitmap: Bitmap? = null
    private var minScale = 1f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val scale = currentScale()
            val target = (scale * detector.scaleFactor)
                    .coerceIn(minScale * SUPER_MIN_MULTIPLIER, minScale * MAX_ZOOM * SUPER_MAX_MULTIPLIER)
            drawMatrix.postScale(target / scale, target / scale, detector.focusX, detector.focusY)
            imageMatrix = drawMatrix
            return true
        }
    })

    private val moveDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            drawMatrix.postTranslate(-distanceX, -distanceY)
            imageMatrix = drawMatrix
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        setImageBitmap(bitmap)
        reset()
    }

    fun setViewport(rect: RectF) {
        viewport.set(rect)
        reset()
    }

    /** Fits the image to cover the viewport at the smallest zoom, centred on it. */
    private fun reset() {
        val b = bitmap ?: return
        if (viewport.isEmpty) return
        minScale = Math.max(viewport.width() / b.width, viewport.height() / b.height)
        drawMatrix.setScale(minScale, minScale)
        drawMatrix.postTranslate(viewport.centerX() - b.width * minScale / 2, viewport.centerY() - b.height * minScale / 2)
        imageMatrix = drawMatrix
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (bitmap == null) return false
        scaleDetector.onTouchEvent(event)
        if (!scaleDetector.isInProgress) moveDetector.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) settle()
        return true
    }

    /** Brings the zoom back into its limits and moves the image so no part of the viewport is left bare. */
    private fun settle() {
        val scale = currentScale()
        val target = scale.coerceIn(minScale, minScale * MAX_ZOOM)
        if (target != scale) drawMatrix.postScale(target / scale, target / scale, viewport.centerX(), viewport.centerY())
        val r = imageRect() ?: return
        val dx = if (r.left > viewport.left) viewport.left - r.left else if (r.right < viewport.right) viewport.right - r.right else 0f
        val dy = if (r.top > viewport.top) viewport.top - r.top else if (r.bottom < viewport.bottom) viewport.bottom - r.bottom else 0f
        drawMatrix.postTranslate(dx, dy)
        imageMatrix = drawMatrix
    }

    private fun currentScale(): Float {
        val values = FloatArray(9)
        drawMatrix.getValues(values)
        return values[Matrix.MSCALE_X]
    }

    /** Where the whole bitmap is drawn, in this view's coordinates. */
    private fun imageRect(): RectF? {
        val b = bitmap ?: return null
        val r = RectF(0f, 0f, b.width.toFloat(), b.height.toFloat())
        drawMatrix.mapRect(r)
        return r
    }

    /** The part of the bitmap under the viewport, in bitmap pixels. */
    fun cropRect(): RectF? {
        val b = bitmap ?: return null
        val shown = imageRect() ?: return null
        if (viewport.isEmpty) return null
        val crop = RectF(viewport)
        crop.offset(-shown.left, -shown.top)
        // Transformation scales by (its size / the given size): bitmap size over shown size turns
        // shown pixels into bitmap pixels.
        return Transformation(SizeF(b.width.toFloat(), b.height.toFloat()), crop)
                .forSize(SizeF(shown.width(), shown.height()))
    }
}
