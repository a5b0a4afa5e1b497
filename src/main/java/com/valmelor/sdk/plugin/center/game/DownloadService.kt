/*
 * Runs APK downloads through the system DownloadManager and follows each one to installation. A
 * caller starts the service with a DownloadTask, and onStartCommand enqueues it. The APK is saved
 * in the app's external Downloads folder, and the download id is recorded in DownloadRepository.
 * The completion receiver then reads the final status: it installs the file on success, or drops
 * the record on failure or cancel. The package-added receiver uses that record to clean up once
 * the installed package appears. Both receivers depend on mDownloadManager, which onCreate sets
 * before registering them.
 */
package com.valmelor.sdk.plugin.center.game

import android.app.DownloadManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.os.IBinder
import android.util.Log
import com.valmelor.sdk.plugin.base.PluginHostCompat
import com.valmelor.sdk.plugin.base.ktx.startInstallApp
import com.valmelor.sdk.plugin.center.game.data.DownloadRecord
import com.valmelor.sdk.plugin.center.game.data.DownloadRepository
import java.io.File

/**
 * @description 应用下载服务
 */
class DownloadService : Service() {
    companion object {
        private const val TAG = "DownloadService"
        private const val KEY_DOWNLOAD_TASK = "DOWNLOAD_TASK"

        /**
         * Starts the service with no task, so onStartCommand enqueues nothing and the call only
         * brings up the receivers.
         */
        fun starter(ctx: Context) {
            ctx.startService(Intent(ctx, DownloadService::class.java))
        }

        /**
         * The task rides in the intent as a Parcelable under KEY_DOWNLOAD_TASK, which
         * onStartCommand reads back.
         */
        fun starter(ctx: Context, task: DownloadTask) {
            val intent = Intent(ctx, DownloadService::class.java).apply {
                putExtra(KEY_DOWNLOAD_TASK, task)
            }
            ctx.startService(intent)
        }
    }

    /**
     * Set in onCreate and used by enqueue and both receivers, which only run after that point.
     */
    private lateinit var mDownloadManager: DownloadManager

    private val mDownloadCompleteReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing id gives -1, which matches no row, so the broadcast is handled as a cancel
            // below.
            val downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            Log.d(TAG, "onReceive: download complete , id = $downId")
            val cursor = mDownloadManager.query(DownloadManager.Query().setFilterById(downId))
            // No row for the id means the entry no longer exists in DownloadManager, so the
            // broadcast is treated as a canceled download.
            if (cursor != null && cursor.moveToFirst()) {
                val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                Log.d(TAG, "onReceive: download status = $status")
                cursor.close()
                when (status) {
                    DownloadManager.STATUS_FAILED -> {
                        Log.d(TAG, "onReceive: download failed.")
                        // Drops the failed entry from DownloadManager, then its matching
                        // repository record, so neither side keeps a stale id.
                        mDownloadManager.remove(downId)
                        DownloadRepository.deleteOfTaskId(downId)
                    }

                    DownloadManager.STATUS_SUCCESSFUL -> {
                        // With no file uri there is nothing to install, so the receiver stops
                        // here.
                        val uri = mDownloadManager.getUriForDownloadedFile(downId) ?: return
                        Log.d(TAG, "onReceive: download successful, uri = $uri")
                        // Installs through the host's context rather than the service's own.
                        startInstallApp(PluginHostCompat.context, uri)
                    }
                }
            } else {
                cursor?.close()
                Log.d(TAG, "onReceive: download canceled!")
                DownloadRepository.deleteOfTaskId(downId)
            }
        }
    }

    private val mAppInstallBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // 接收安装广播
            val data = intent.data
            if (data != null) {
                // For a data uri such as "package:com.example.game", this yields
                // "com.example.game".
                val packageName = data.encodedSchemeSpecificPart
                if (packageName != null) {
                    Log.d(TAG, "onReceive: packageName = $packageName")
                    val downId = DownloadRepository.findTaskIdByPackage(packageName)
                    // The DownloadManager entry is removed only for a positive id; the repository
                    // record is deleted either way.
                    if (downId > 0) {
                        mDownloadManager.remove(downId)
                    }
                    DownloadRepository.deleteOfPackageName(packageName)
                }
            }
        }
    }


    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "DownloadService -> onCreate")
        mDownloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        // Registration happens once per service instance and is undone in onDestroy.
        registerReceiver(
            mDownloadCompleteReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )
        registerReceiver(mAppInstallBroadcastReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addDataScheme("package")
        })
    }

    override fun onDestroy() {
        Log.d(TAG, "DownloadService -> onDestroy")
        unregisterReceiver(mDownloadCompleteReceiver)
        unregisterReceiver(mAppInstallBroadcastReceiver)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null && intent.hasExtra(KEY_DOWNLOAD_TASK)) {
            // Non-null is asserted because hasExtra was just checked.
            val task = intent.getParcelableExtra<DownloadTask>(KEY_DOWNLOAD_TASK)!!
            enqueue(task)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private fun enqueue(task: DownloadTask) {
        // The file name comes from task.name, so two tasks with the same name target the same
        // file.
        val request = DownloadManager.Request(Uri.parse(task.url))
            .setDestinationUri(getDestinationUri(task.name))
            .setTitle(task.name)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        val downId = mDownloadManager.enqueue(request)
        Log.d(TAG, "enqueue: download id = $downId")
        // Stores the id together with the package name, which the install receiver later uses to
        // find this download.
        val record = DownloadRecord(downId, task.name, task.url, task.packageName)
        DownloadRepository.insert(record)
    }

    private fun getDestinationUri(filename: String): Uri {
        val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // For a task named "Foo", the target is Foo.apk inside the app's external Downloads
        // directory.
        return Uri.fromFile(File(dir, "$filename.apk"))
    }

    /**
     * The service supports starting only, not binding.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
