/*
 * Lets the user choose a new avatar with the camera or the gallery, sends the chosen image through
 * a crop screen, then uploads the cropped image as a multipart form. A click checks permissions
 * and launches an external screen for a result. onActivityResult sends camera and gallery results
 * to startCrop and the crop result to handleCropResult. The image bytes are read on the disk IO
 * executor, and uploadAvatar runs back on the UI thread, where AvatarUploadCallback finishes the
 * screen. mCaptureTempFile and startedPick are saved across recreation; startedPick stops onStop
 * from closing the screen while an external screen is on top.
 */
package com.valmelor.sdk.plugin.center

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.view.WindowManager
import android.widget.TextView
import com.valmelor.sdk.plugin.PluginCache
import com.valmelor.sdk.plugin.PluginExecutors
import com.valmelor.sdk.plugin.SDK
import com.valmelor.sdk.plugin.api.PluginApi
import com.valmelor.sdk.plugin.ext.getFileUriCompat
import com.valmelor.sdk.plugin.ext.hasPermissions
import com.valmelor.sdk.plugin.ext.toast
import com.valmelor.sdk.util.FileUtils
import com.valmelor.sdk.util.Logger
import java.io.ByteArrayOutputStream
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class AlterAvatarAct : BaseLoadIndicatorAct() {

    companion object {
        private const val TAG = "AlterAvatarAct"

        /**
         * onActivityResult tells the three launched screens apart by these codes.
         */
        private const val RC_CAPTURE = 250
        private const val RC_PICK = 251
        private const val RC_IMAGE_CROP = 252

        private const val KEY_CAPTURE_FILE = "CAPTURE_FILE"
        private const val KEY_STARTED_PICK = "STARTED_PICK"

        /**
         * The caller gets RESULT_OK only after an upload succeeds, because AvatarUploadCallback
         * sets it.
         */
        fun starter(ctx: Activity, requestCode: Int) {
            val intent = Intent(ctx, AlterAvatarAct::class.java)
            ctx.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * The file the camera app writes the full photo to; it stays null until doCapture runs.
     */
    private var mCaptureTempFile: File? = null

    /**
     * Set after the camera or gallery is launched and cleared only when a crop result arrives; a
     * cancelled step returns early in onActivityResult, so the flag stays true.
     */
    private var startedPick = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 28 and above, the window may draw into the display cutout on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
        setContentView(R.layout.plugin_act_alter_avatar)
        // A screen recreated while the camera is open gets the file the camera writes to back.
        mCaptureTempFile = savedInstanceState?.getString(KEY_CAPTURE_FILE)?.let { File(it) }
        startedPick = savedInstanceState?.getBoolean(KEY_STARTED_PICK) ?: false
        findViewById<TextView>(R.id.capture).setOnClickListener { startCapture() }
        findViewById<TextView>(R.id.album).setOnClickListener { startAlbumPick() }
        findViewById<TextView>(R.id.pc_cancel).setOnClickListener { finish() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mCaptureTempFile?.let { outState.putString(KEY_CAPTURE_FILE, it.path) }
        outState.putBoolean(KEY_STARTED_PICK, startedPick)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.d(
            TAG,
            "onActivityResult: requestCode = $requestCode,resultCode=$resultCode"
        )
        // Any cancelled result is ignored, so the screen stays open and the user can try again.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            RC_CAPTURE -> {
                Logger.d(
                    TAG,
                    "onActivityResult: 拍照返回== ${mCaptureTempFile}"
                )
                // With EXTRA_OUTPUT set, the camera returns no data, so the photo is read back
                // from the file chosen in doCapture.
                val uri = Uri.fromFile(mCaptureTempFile)
                startCrop(uri)
            }
            RC_PICK -> {
                data?.let {
                    val imageUri = it.data
                    Logger.d(
                        TAG,
                        "onActivityResult: 相册返回图片== $imageUri"
                    )
                    // The gallery returns the picked image as a content URI in the intent's data.
                    startCrop(imageUri!!)
                }
            }
            RC_IMAGE_CROP -> {
                startedPick = false
                Logger.d(TAG, "onActivityResult: 裁剪返回。。。。。")
                handleCropResult(data)
            }
        }

    }

    override fun onStop() {
        super.onStop()
        // Close when sent to the background, unless an external picker/camera was opened.
        if (!startedPick) {
            finish()
        }
    }

    /**
     * The crop screen may return either a URI, which is read through the content resolver, or a
     * Bitmap extra under "data". The URI wins when both are present, and nothing happens when
     * neither is.
     */
    private fun handleCropResult(data: Intent?) {
        data ?: return
        if (data.data != null) {
            val uri = data.data!!
            Logger.d(TAG, "onActivityResult: 裁剪返回uri----$uri")
            uri2Bytes(uri)
        } else {
            val extras = data.extras ?: return
            if (extras.containsKey("data")) {
                val bitmap = extras.getParcelable("data") as Bitmap?
                Logger.d(TAG, "onActivityResult: 裁剪返回bitmap")
                bitmap2Bytes(bitmap!!)
            }
        }
    }

    override fun onDestroy() {
        // Removes the capture photo and everything under the crop cache directory so they do not
        // pile up in external cache. A screen recreated for a configuration change keeps the photo.
        if (!isChangingConfigurations) mCaptureTempFile?.delete()
        // The capture file is removed before the super call; the crop directory is cleared after
        // it, even on a configuration change.
        super.onDestroy()
        val tempDir = File(externalCacheDir, "crop")
        if (tempDir.exists()) {
            FileUtils.deleteAllInDir(tempDir)
        }
    }

    /**
     * The user cannot dismiss the loading indicator while the upload is in flight.
     */
    override fun loadingCanCancelable(): Boolean {
        return false
    }

    /**
     * Reads off the main thread. A failed read or a null stream drops the upload silently, and no
     * indicator has been shown yet at that point.
     */
    private fun uri2Bytes(uri: Uri) {
        PluginExecutors.runOnDiskIo {
            val bytes = runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return@runOnDiskIo
            runOnUiThread { uploadAvatar(bytes) }
        }
    }

    private fun bitmap2Bytes(bitmap: Bitmap) {
        PluginExecutors.runOnDiskIo {
            val out = ByteArrayOutputStream()
            // Quality 100 is the highest JPEG setting, which suits the "avatar.jpg" part name used
            // in uploadAvatar.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            val bytes = out.toByteArray()
            runOnUiThread { uploadAvatar(bytes) }
        }
    }

    /**
     * Needs the cached profile for the userid and sessionid form fields, and shows a toast if
     * there is none. The call goes to manageCall before it is enqueued, and the callback gets the
     * same profile object so it can store the new avatar URL.
     */
    internal fun uploadAvatar(array: ByteArray) {
        val userProfile = PluginCache.getInstance().getUserProfile()
        if (userProfile == null) {
            toast("上传失败")
            return
        }

        val avatar = RequestBody.create(MediaType.parse("image/*"), array)

        val req = MultipartBody.Builder()
            .addFormDataPart("userid", userProfile.userId)
            .addFormDataPart("sessionid", userProfile.sessionId)
            .addFormDataPart("photos", "avatar.jpg", avatar)
            .setType(MultipartBody.FORM)

        showLoadIndicator()
        val call = PluginApi.service().uploadAvatar(req.build())
        manageCall(call)
        call.enqueue(AvatarUploadCallback(this, userProfile))
    }

    private fun startAlbumPick() {
        // The gallery needs only storage permission. When it is missing, the request goes out but
        // the pick is not retried, so the user must tap again after granting.
        if (hasPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            startActivityForResult(intent, RC_PICK)
            startedPick = true
        } else {
            // Permissions are requested through the host game's activity.
            val act = SDK.getGameActivity()
            if (act != null) {
                ActivityCompat.requestPermissions(
                    act,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    233
                )
            } else {
                toast("没有存储权限")
            }
        }
    }

    /**
     * Taking a photo needs both storage and camera permission, and they are requested together.
     */
    private fun startCapture() {
        if (hasPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                )
            )
        ) {
            doCapture()
        } else {
            val act = SDK.getGameActivity()
            if (act != null) {
                ActivityCompat.requestPermissions(
                    act,
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                    ),
                    233
                )
            } else {
                toast("没有相机权限")
            }
        }
    }

    private fun doCapture() {
        // Every capture gets a new file named by the current time in milliseconds, so earlier
        // photos are not overwritten.
        createCaptureTempFile()
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(
            MediaStore.EXTRA_OUTPUT,
            getFileUriCompat(mCaptureTempFile!!)
        )
        startActivityForResult(intent, RC_CAPTURE)
        // The flag is set after launch, so the onStop caused by the camera covering this screen
        // does not finish it.
        startedPick = true
    }

    private fun startCrop(uri: Uri) {
        AvatarCropAct.starter(this, uri, RC_IMAGE_CROP)
    }

    /**
     * Lives under the external cache "capture" directory, which is created on demand; onDestroy
     * deletes the file.
     */
    private fun createCaptureTempFile() {
        val parent = File(externalCacheDir, "capture")
        if (!parent.exists()) {
            parent.mkdirs()
        }
        mCaptureTempFile = File(parent, "${System.currentTimeMillis()}.jpg")
    }

    private fun startAppPermsSetting() {
        val settingIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val uri = Uri.fromParts("package", packageName, null)
        settingIntent.data = uri
        startActivity(settingIntent)
    }

}
