package com.valmelor.sdk.plugin.center.widget.picker

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import java.util.Calendar
import java.util.Date

/**
 * Three wheels, year, month and day, each followed by its flag text (年, 月, 日). The month is
 * reported 1-based (January is 1). It starts on today's date.
 */
class DatePicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface OnDateChangedListener {
        fun onDateChanged(picker: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int)
    }

    private val yearPicker = NumberPicker(context)
    private val monthPicker = NumberPicker(context)
    private val dayPicker = NumberPicker(context)
    private val pickers = listOf(yearPicker, monthPicker, dayPicker)
    private val flags = listOf("年", "月", "日").map { TextView(context).apply { text = it } }
    private var onDateChangedListener: OnDateChangedListener? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        yearPicker.minValue = 1900
        yearPicker.maxValue = Calendar.getInstance().get(Calendar.YEAR)
        yearPicker.wrapSelectorWheel = false
        monthPicker.minValue = 1
        monthPicker.maxValue = 12
        dayPicker.minValue = 1
        val margin = (8 * resources.displayMetrics.density).toInt()
        pickers.forEachIndexed { i, picker ->
            // Blocks the wheel's text field so no keyboard comes up.
            picker.descendantFocusability = FOCUS_BLOCK_DESCENDANTS
            picker.setOnValueChangedListener { _, _, _ -> onChanged() }
            addView(picker)
            addView(flags[i], LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                setMargins(margin / 2, 0, margin, 0)
            })
        }
        setDate(Date())
    }

    private fun onChanged() {
        updateDays()
        onDateChangedListener?.onDateChanged(this, yearPicker.value, monthPicker.value, dayPicker.value)
    }

    /** Gives the day wheel as many days as the chosen month has; a day past the end moves to the last. */
    private fun updateDays() {
        val c = Calendar.getInstance()
        c.clear()
        c.set(yearPicker.value, monthPicker.value - 1, 1)
        dayPicker.maxValue = c.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    /** Shows date on the wheels, without calling the listener. */
    fun setDate(date: Date) {
        val c = Calendar.getInstance()
        c.time = date
        yearPicker.value = c.get(Calendar.YEAR)
        monthPicker.value = c.get(Calendar.MONTH) + 1
        updateDays()
        dayPicker.value = c.get(Calendar.DAY_OF_MONTH)
    }

    fun setOnDateChangedListener(listener: OnDateChangedListener?) {
        onDateChangedListener = listener
    }

    fun setTextColor(color: Int) {
        pickers.forEach { picker ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) picker.textColor = color
            (0 until picker.childCount).map { picker.getChildAt(it) }.filterIsInstance<EditText>().forEach { it.setTextColor(color) }
        }
    }

    fun setFlagTextColor(color: Int) {
        flags.forEach { it.setTextColor(color) }
    }

    /** Colours the background (the View overload takes a Drawable). */
    fun setBackground(color: Int) {
        setBackgroundColor(color)
    }
}
