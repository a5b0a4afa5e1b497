package com.valmelor.sdk.plugin.center.widget

import android.content.Context
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.valmelor.sdk.plugin.center.R

/**
 * Shows one of four views: content (0), loading (1), error (2) or empty (3). The content is the
 * child written in the layout, or the view given to setViewForState; the other three come from
 * the loading_view, error_view and empty_view layouts (plugin_loading, plugin_load_failed and
 * plugin_load_completed when unset). view_state picks the first state, content by default.
 * A click on plugin_reload in the error view (or on the error view itself if it has none) goes
 * to the reload listener.
 */
class MultiStateLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    companion object {
        const val VIEW_STATE_CONTENT = 0
        const val VIEW_STATE_LOADING = 1
        const val VIEW_STATE_ERROR = 2
        const val VIEW_STATE_EMPTY = 3
    }

    private val views = SparseArray<View>()
    private var state = VIEW_STATE_CONTENT
    private var onReloadClickListener: View.OnClickListener? = null

    /** Property form of getViewState()/setViewState(), e.g. `viewState = 2`; its JVM names differ so they do not clash with those. */
    var viewState: Int
        @JvmName("viewStateValue") get() = getViewState()
        @JvmName("viewStateValue") set(value) = setViewState(value)

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.MultiStateLayout)
        val inflater = LayoutInflater.from(context)
        state = a.getInt(R.styleable.MultiStateLayout_view_state, VIEW_STATE_CONTENT)
        setViewForState(inflater.inflate(a.getResourceId(R.styleable.MultiStateLayout_loading_view, R.layout.plugin_loading), this, false), VIEW_STATE_LOADING)
        setViewForState(inflater.inflate(a.getResourceId(R.styleable.MultiStateLayout_error_view, R.layout.plugin_load_failed), this, false), VIEW_STATE_ERROR)
        setViewForState(inflater.inflate(a.getResourceId(R.styleable.MultiStateLayout_empty_view, R.layout.plugin_load_completed), this, false), VIEW_STATE_EMPTY)
        a.recycle()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The first child from the layout that is not a state view is the content.
        if (views[VIEW_STATE_CONTENT] == null) {
            (0 until childCount).map { getChildAt(it) }.firstOrNull { views.indexOfValue(it) < 0 }
                    ?.let { setViewForState(it, VIEW_STATE_CONTENT) }
        }
    }

    /** Makes view the one shown for state, replacing the previous one. */
    fun setViewForState(view: View, state: Int) {
        views[state]?.let { if (it !== view) removeView(it) }
        views.put(state, view)
        if (view.parent == null) addView(view)
        if (state == VIEW_STATE_ERROR) {
            (view.findViewById<View>(R.id.plugin_reload) ?: view).setOnClickListener { onReloadClickListener?.onClick(it) }
        }
        view.visibility = if (state == this.state) View.VISIBLE else View.GONE
    }

    fun getView(state: Int): View? = views[state]

    fun getViewState(): Int = state

    fun setViewState(state: Int) {
        this.state = state
        for (i in 0 until views.size()) {
            views.valueAt(i).visibility = if (views.keyAt(i) == state) View.VISIBLE else View.GONE
        }
    }

    fun setOnReloadClickListener(listener: View.OnClickListener?) {
        onReloadClickListener = listener
    }
}
