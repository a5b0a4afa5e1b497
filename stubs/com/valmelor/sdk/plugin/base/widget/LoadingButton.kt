// Stands in for the host SDK: a button that shows its label, or a spinner (and takes no clicks)
// while loading. The old `com.valmelor.sdk.plugin.widget.LoadingButton` extends it.
package com.valmelor.sdk.plugin.base.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.support.v4.widget.CircularProgressDrawable
import android.util.AttributeSet
import android.widget.Button

open class LoadingButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Button(context, attrs) {

    private val spinner = CircularProgressDrawable(context).also { it.callback = this }
    private var labelColors: ColorStateList? = null

    var isLoading = false
        private set

    fun showLoading() {
        if (isLoading) return
        isLoading = true
        labelColors = textColors
        spinner.setColorSchemeColors(currentTextColor)
        spinner.strokeWidth = textSize / 8
        spinner.centerRadius = textSize / 2
        setTextColor(Color.TRANSPARENT)
        spinner.start()
    }

    fun hideLoading() {
        if (!isLoading) return
        isLoading = false
        spinner.stop()
        setTextColor(labelColors)
    }

    override fun performClick(): Boolean = if (isLoading) false else super.performClick()

    override fun verifyDrawable(who: Drawable): Boolean = who === spinner || super.verifyDrawable(who)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isLoading) {
            val r = (textSize * 0.75f).toInt()
            spinner.setBounds(width / 2 - r, height / 2 - r, width / 2 + r, height / 2 + r)
            spinner.draw(canvas)
        }
    }
}
