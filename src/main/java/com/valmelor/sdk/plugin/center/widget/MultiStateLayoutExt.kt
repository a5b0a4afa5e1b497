package com.valmelor.sdk.plugin.center.widget

/**
 * setViewState codes: 0 content, 1 loading, 2 error, 3 empty.
 */
fun MultiStateLayout.showLoading(){
    setViewState(1)
}

fun MultiStateLayout.showError(){
    setViewState(2)
}

fun MultiStateLayout.showEmpty(){
    setViewState(3)
}

fun MultiStateLayout.showContent(){
    setViewState(0)
}
