/*
 * Fragment base that wraps a subclass's content view in a MultiStateLayout, so the screen can
 * switch between content, loading, error and empty views. onCreateView inflates the wrapper, asks
 * onCreateContentView for the content and registers it for the content state. onViewCreated then
 * hands that same view to onContentViewCreated. Both lifecycle methods are final, so subclasses
 * hook in only through the three abstract methods, and the layout's reload click calls onRetry.
 */
package com.valmelor.sdk.plugin.center

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.valmelor.sdk.plugin.base.ui.BaseFragment
import com.valmelor.sdk.plugin.center.widget.MultiStateLayout

abstract class BaseMultiStateFragment : BaseFragment() {

    private lateinit var multiStateLayout: MultiStateLayout

    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.abc_multi_state_fragment, container, false)
        multiStateLayout = rootView.findViewById(R.id.multi_state_layout)
        val contentView = onCreateContentView(inflater)
        multiStateLayout.setViewForState(contentView, MultiStateLayout.VIEW_STATE_CONTENT)
        multiStateLayout.setOnReloadClickListener(View.OnClickListener { onRetry() })
        return rootView
    }

    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! holds because onCreateView registered the content view for this state just
        // before.
        val contentView = multiStateLayout.getView(MultiStateLayout.VIEW_STATE_CONTENT)!!
        onContentViewCreated(contentView)
    }

    abstract fun onCreateContentView(inflater: LayoutInflater): View

    abstract fun onContentViewCreated(contentView: View)

    abstract fun onRetry()

    // View states: 0 content, 1 loading, 2 error, 3 empty
    protected fun switchToLoadingState() {
        // Each switch calls setViewState only when the state differs, so a repeated call for the
        // current state does nothing.
        if (multiStateLayout.getViewState() != MultiStateLayout.VIEW_STATE_LOADING) {
            multiStateLayout.setViewState(MultiStateLayout.VIEW_STATE_LOADING)
        }
    }

    protected fun switchToErrorState() {
        if (multiStateLayout.getViewState() != MultiStateLayout.VIEW_STATE_ERROR) {
            multiStateLayout.setViewState(MultiStateLayout.VIEW_STATE_ERROR)
        }
    }

    protected fun switchToContentState() {
        if (multiStateLayout.getViewState() != MultiStateLayout.VIEW_STATE_CONTENT) {
            multiStateLayout.setViewState(MultiStateLayout.VIEW_STATE_CONTENT)
        }
    }

    protected fun switchToEmptyState() {
        if (multiStateLayout.getViewState() != MultiStateLayout.VIEW_STATE_EMPTY) {
            multiStateLayout.setViewState(MultiStateLayout.VIEW_STATE_EMPTY)
        }
    }

}
