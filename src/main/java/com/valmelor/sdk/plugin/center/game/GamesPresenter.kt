/*
 * Loads the game list through PluginApi and runs APK downloads with okdownload for the attached
 * view. fetchGames reports either the list or a load failure. downloadBtnClick turns a row's state
 * into opening the app or starting, pausing, retrying or installing a download. Outside Wi-Fi, a
 * download waits in a single pending slot until the user agrees, and that consent is stored in
 * PersistentCache. Each task is tagged with its package name and kept in mTasks until it ends, and
 * its listener events go to the view by that tag.
 */
package com.valmelor.sdk.plugin.center.game

import android.os.Environment

import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.core.cause.EndCause
import com.valmelor.sdk.bean.BaseResponse
import com.valmelor.sdk.plugin.ctx
import com.valmelor.sdk.plugin.api.CallContainer
import com.valmelor.sdk.plugin.api.PluginApi
import com.valmelor.sdk.plugin.bean.Game
import com.valmelor.sdk.plugin.center.PersistentCache
import com.valmelor.sdk.plugin.ext.openApp
import com.valmelor.sdk.plugin.ext.startInstall
import com.valmelor.sdk.util.Logger
import com.valmelor.sdk.util.NetworkUtils

import java.io.File
import java.net.SocketTimeoutException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GamesPresenter : GamesContract.Presenter {
    /**
     * Set by onAttach and nulled by onDestroy; every use is a safe call, so results arriving after
     * onDestroy are dropped.
     */
    private var mView: GamesContract.View? = null

    /**
     * Holds each task from enqueue until taskEnd, so onDestroy can cancel whatever is still
     * running or waiting.
     */
    private val mTasks: MutableList<DownloadTask> = mutableListOf()
    /**
     * Collects API calls so onDestroy can clear them together.
     */
    private val mCallContainer: CallContainer = CallContainer()

    override fun onAttach(view: GamesContract.View) {
        mView = view
    }

    override fun onDestroy() {
        mView = null
        mCallContainer.clear()
        for (task in mTasks) {
            task.cancel()
        }
    }

    override fun fetchGames() {
        val call = PluginApi.service().games()
        mCallContainer.add(call)
        call.enqueue(object : Callback<BaseResponse<List<Game>>?> {
            override fun onResponse(call: Call<BaseResponse<List<Game>>?>, response: Response<BaseResponse<List<Game>>?>) {
                // A call cancelled while its response was in flight reports nothing to the view.
                if (call.isCanceled) {
                    return
                }
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body == null) {
                        mView?.showLoadFailed()
                        return
                    }
                    // A non-zero code in the body counts as a failure even when the HTTP status is
                    // successful.
                    if (body.code != 0) {
                        mView?.showLoadFailed()
                        return
                    }
                    val games = body.data
                    mView?.showGames(games)
                } else {
                    mView?.showLoadFailed()
                }
            }

            override fun onFailure(call: Call<BaseResponse<List<Game>>?>, t: Throwable) {
                t.printStackTrace()
                // Retrofit reports a cancelled call through onFailure, so it is filtered out
                // before showing an error.
                if (call.isCanceled) {
                    return
                }
                if (t is SocketTimeoutException) {
                    mView?.showLoadFailed()
                } else {
                    mView?.showLoadFailed()
                }
            }
        })
    }


    /**
     * Follows the adapter's labels: an installed app opens; status 0, 2 and 3 start a download;
     * status 1 cancels the task, which the listener then reports as status 2; status 4 installs
     * the APK.
     */
    override fun downloadBtnClick(info: DownloadInfo) {
        if (info.isInstalled) {
            ctx.openApp(info.packageName)
            return
        }
        when (info.status) {
            0 -> startDownload(info)
            1 -> cancelTask(info)
            2 -> startDownload(info)
            3 -> startDownload(info)
            // Uses the same app-specific downloads directory that startRealDownload writes to.
            4 -> ctx.startInstall(File(downloadDir(), info.fileName))
            else -> {
            }
        }
    }

    /**
     * Called once the user accepts mobile data: the consent is saved so later downloads skip the
     * prompt, and the pending download starts.
     */
    override fun startPendingDownload() {
        PersistentCache.put(KEY_AGREED_MOBILE_NETWORK, true)
        mPendingDownloadInfo?.let {
            startRealDownload(it)
        }
    }

    /**
     * Only the latest download held back for lack of Wi-Fi is kept, because a newer one overwrites
     * it.
     */
    private var mPendingDownloadInfo: DownloadInfo? = null
    private fun startDownload(info: DownloadInfo) {
        // Consent saved earlier or a Wi-Fi connection lets the download start at once.
        if (PersistentCache.get(KEY_AGREED_MOBILE_NETWORK, false) || NetworkUtils.isWifiConnected(ctx)) {
            startRealDownload(info)
        } else {
            mPendingDownloadInfo = info
            mView?.showNoWifiAlert()
        }
    }


    private fun startRealDownload(info: DownloadInfo) {
        // Progress is reported at most once every 1500 ms, which limits how often the adapter
        // redraws.
        val task = DownloadTask.Builder(info.url, File(downloadDir()))
                .setFilename(info.fileName)
                .setMinIntervalMillisCallbackProcess(1500)
                .setAutoCallbackToUIThread(true) // 是UI线程 回调
                .build()
        // The package name as tag lets cancelTask, and the view through its callbacks, find the
        // matching task and row.
        task.tag = info.packageName
        // Tracked from the enqueue, so a task that has not started yet can be cancelled too.
        mTasks.add(task)
        task.enqueue(mDownloadListener)
    }

    private fun cancelTask(info: DownloadInfo) {
        getTaskForTag(info.packageName)?.cancel()
    }

    private fun getTaskForTag(tag: String): DownloadTask? {
        return mTasks.firstOrNull { it.tag == tag }
    }

    private fun downloadDir(): String {
        // getExternalFilesDir returns null when shared storage is unavailable, and the !! then
        // throws.
        return ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath
    }

    /**
     * One listener serves all tasks and tells them apart by tag.
     */
    private val mDownloadListener: DownloadListenerAdapter = object : DownloadListenerAdapter() {
        override fun taskStart(task: DownloadTask) {
            Logger.d(TAG, "taskStart: " + task.tag)
            mView?.onDownloadStart(task.tag)
        }

        override fun progress(task: DownloadTask, currentOffset: Long, taskSpeed: SpeedCalculator) {
            Logger.d(TAG, "progress: " + task.tag + " -taskSpeed = " + taskSpeed.speed())
            mView?.onDownloadProgress(task.tag, taskSpeed.speed(), currentOffset)
        }

        override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?, taskSpeed: SpeedCalculator) {
            Logger.d(TAG, "taskEnd: " + task.tag + " - cause = " + cause.name)
            // Removed before reporting, so a finished task is no longer found by getTaskForTag.
            mTasks.remove(task)
            // Both error causes report a failure; the remaining EndCause values are not passed to
            // the view.
            when (cause) {
                EndCause.ERROR, EndCause.PRE_ALLOCATE_FAILED -> {
                    mView?.onDownloadError(task.tag)
                }
                EndCause.COMPLETED -> mView?.onDownloadCompleted(task.tag)
                EndCause.CANCELED -> mView?.onDownloadCancel(task.tag)
                else -> {
                }
            }
        }
    }

    companion object {
        private const val TAG = "GamesPresenter"

        /**
         * PersistentCache key for the user's consent to download over mobile data; nothing in this
         * class resets it.
         */
        private const val KEY_AGREED_MOBILE_NETWORK = "AGREED_MOBILE_NETWORK"
    }
}
