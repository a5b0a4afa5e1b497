/*
 * One-line shortcuts, each passing one MultiStateLayout state constant to setViewState, so callers
 * can pick loading, error, empty or content by name.
 */
package com.valmelor.sdk.plugin.center.widget

fun MultiStateLayout.showLoading(){
    setViewState(MultiStateLayout.VIEW_STATE_LOADING)
}

fun MultiStateLayout.showError(){
    setViewState(MultiStateLayout.VIEW_STATE_ERROR)
}

fun MultiStateLayout.showEmpty(){
    setViewState(MultiStateLayout.VIEW_STATE_EMPTY)
}

fun MultiStateLayout.showContent(){
    setViewState(MultiStateLayout.VIEW_STATE_CONTENT)
}
