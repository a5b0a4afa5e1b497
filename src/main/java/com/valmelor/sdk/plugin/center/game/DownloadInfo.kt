/*
 * Mutable download state for one game. initStatus maps the downloader's StatusUtil status onto the
 * codes in the class comment and never yields 3.
 */
package com.valmelor.sdk.plugin.center.game

import com.liulishuo.okdownload.StatusUtil

/**
 * 游戏下载信息
 *
 * status: 0 未下载, 1 下载中, 2 已暂停, 3 下载失败, 4 下载完成
 */
class DownloadInfo {
    var packageName: String = ""
    var url: String = ""
    var fileName: String = ""
    var status: Int = 0
    var speed: String = ""
    var progress: Long = 0
    var isInstalled: Boolean = false

    fun initStatus(status: StatusUtil.Status) {
        this.status = when (status) {
            StatusUtil.Status.PENDING, StatusUtil.Status.RUNNING -> 1
            // IDLE, a known task that is not running, counts as paused.
            StatusUtil.Status.IDLE -> 2
            StatusUtil.Status.COMPLETED -> 4
            else -> 0
        }
    }
}
