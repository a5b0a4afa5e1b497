/*
 * Holds a download's progress and status for the game center; getDefault returns the same single
 * instance on every call.
 */
package com.valmelor.sdk.plugin.center.game

/**
 *
 * @description 下载状态的数据类
 */
data class DownloadStateInfo(
    /**已下载的数据*/
    var downloaded: Int = 0,
    /**文件总大小*/
    var totalSize: Int = 0,
    /**下载状态*/
    var status: DownloadStatus = DownloadStatus.IDLE,
) {
    companion object {
        private val defaultState = DownloadStateInfo()

        fun getDefault() = defaultState
    }
}
