/*
 * An open base listener for downloads with speed tracking. Every callback of
 * DownloadListener4WithSpeed gets an empty body, so a subclass overrides only the callbacks it
 * needs and inherits no-ops for the rest.
 */
package com.valmelor.sdk.plugin.center.game

import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.core.breakpoint.BlockInfo
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend

/**
 * 下载监听适配，只覆写需要的回调
 */
open class DownloadListenerAdapter : DownloadListener4WithSpeed() {
    override fun taskStart(task: DownloadTask) {}
    override fun connectStart(task: DownloadTask, blockIndex: Int, requestHeaderFields: MutableMap<String, MutableList<String>>) {}
    override fun connectEnd(task: DownloadTask, blockIndex: Int, responseCode: Int, responseHeaderFields: MutableMap<String, MutableList<String>>) {}
    override fun infoReady(task: DownloadTask, info: BreakpointInfo, fromBreakpoint: Boolean, model: Listener4SpeedAssistExtend.Listener4SpeedModel) {}
    override fun progressBlock(task: DownloadTask, blockIndex: Int, currentBlockOffset: Long, blockSpeed: SpeedCalculator) {}
    /**
     * progress gets the task's current offset in bytes and a SpeedCalculator for the whole task,
     * while progressBlock gets the same per block.
     */
    override fun progress(task: DownloadTask, currentOffset: Long, taskSpeed: SpeedCalculator) {}
    override fun blockEnd(task: DownloadTask, blockIndex: Int, info: BlockInfo, blockSpeed: SpeedCalculator) {}
    /**
     * The cause passed to taskEnd tells a completed download apart from one that ended otherwise.
     */
    override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?, taskSpeed: SpeedCalculator) {}
}
