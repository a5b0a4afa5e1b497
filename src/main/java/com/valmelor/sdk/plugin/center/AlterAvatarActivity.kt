/*
 * Lets the user replace their avatar with a new camera photo or a gallery image, which is cropped
 * and then uploaded. Button clicks start the camera or the picker. onActivityResult sends the
 * resulting URI to ImageCropActivity, and sends the cropped result to uploadAvatar, which posts an
 * encrypted form with the image bytes. On success the cached profile's avatar url changes,
 * AvatarUpdateTask saves it on an IO thread, and the screen closes. The camera's output file lives
 * in mCaptureTempFile, survives recreation through saved state, and is deleted in onDestroy unless
 * a configuration change is under way.
 */
package com.valmelor.sdk.plugin.center

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.view.View
import com.valmelor.sdk.internal.AsyncExecutor
import com.valmelor.sdk.internal.http.ApiResponse
import com.valmelor.sdk.internal.http.ApiResult
import com.valmelor.sdk.plugin.base.PluginCache
import com.valmelor.sdk.plugin.base.PluginHostCompat
import com.valmelor.sdk.plugin.base.ktx.toast
import com.valmelor.sdk.plugin.base.ktx.toBytes
import com.valmelor.sdk.plugin.center.internal.NewAvatar
import com.valmelor.sdk.plugin.center.internal.encryptParameters
import com.valmelor.sdk.plugin.center.internal.API
import com.valmelor.sdk.util.FileUtils
import com.valmelor.sdk.util.getUriForFile
import com.valmelor.sdk.util.hasPermissions
import java.io.File
import java.net.SocketTimeoutException
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AlterAvatarActivity : BaseLoadIndicatorActivity() {

    companion object {
        /**
         * The three request codes must stay distinct, because onActivityResult routes each result
         * by its code alone.
         */
        private const val RC_CAPTURE = 250

        private const val RC_ALBUM_PICK = 251

        private const val RC_IMAGE_CROP = 252

        /**
         * Bundle key under which the capture file's path is saved and restored.
         */
        private const val KEY_CAPTURE_FILE = "CAPTURE_FILE"

        /**
         * Launched with startActivity, so the caller gets no result back; the outcome shows only
         * in the updated PluginCache profile.
         */
        fun starter(ctx: Activity) {
            ctx.startActivity(Intent(ctx, AlterAvatarActivity::class.java))
        }
    }

    /**
     * Set by startCameraCapture, read when the RC_CAPTURE result arrives, and deleted in
     * onDestroy.
     */
    private var mCaptureTempFile: File? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alter_avatar)
        // A screen recreated while the camera is open gets the file the camera writes to back.
        mCaptureTempFile = savedInstanceState?.getString(KEY_CAPTURE_FILE)?.let { File(it) }

        findViewById<View>(R.id.capture).setOnClickListener { startCapture() }
        findViewById<View>(R.id.album).setOnClickListener { startAlbumPick() }
        findViewById<View>(R.id.abc_cancel).setOnClickListener { finish() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mCaptureTempFile?.let { outState.putString(KEY_CAPTURE_FILE, it.path) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled camera, picker or crop step leaves the screen as it was, with no message.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RC_CAPTURE -> {
                    // The camera writes to the EXTRA_OUTPUT file instead of returning data, so the
                    // URI is rebuilt from the remembered file.
                    val uri = Uri.fromFile(mCaptureTempFile)
                    startCrop(uri)
                }
                RC_ALBUM_PICK -> {
                    // A picker result with no URI is ignored.
                    val uri = data?.data ?: return
                    startCrop(uri)
                }
                RC_IMAGE_CROP -> handleCropResult(data)
                else -> {
                }
            }
        }
    }

    private fun handleCropResult(data: Intent?) {
        val uri = data?.data ?: return
        uploadAvatar(uri)
    }

    override fun onDestroy() {
        // A screen recreated for a configuration change keeps the photo the camera writes.
        if (!isChangingConfigurations) mCaptureTempFile?.delete()
        super.onDestroy()

        // Cropped images are cleared on every destroy, including one caused by a configuration
        // change.
        val cropDir = File(externalCacheDir, "crop")
        if (cropDir.exists()) {
            FileUtils.deleteAllInDir(cropDir)
        }
    }

    /**
     * The user cannot dismiss the loading indicator while the upload runs.
     */
    override fun loadingCanCancelable(): Boolean = false

    private fun uploadAvatar(image: Uri) {
        // If the URI's bytes cannot be read, nothing is sent and no indicator appears.
        val imageBytes = image.toBytes(this) ?: return

        val userProfile = PluginCache.userProfile

        val avatarBody = RequestBody.create(MediaType.parse("image/*"), imageBytes)

        // The appId, userid and sessionid values travel only inside the encrypted "data" part.
        val data = mapOf(
                "appId" to PluginHostCompat.appId.toString(),
                "userid" to userProfile.userId,
                "sessionid" to userProfile.sessionId
        )
        val body = MultipartBody.Builder().apply {
            setType(MultipartBody.FORM)
            addFormDataPart("data", encryptParameters(data))
            // The image goes in the "photos" part under the fixed name avatar.jpg, whatever its
            // real format.
            addFormDataPart("photos", "avatar.jpg", avatarBody)
        }.build()

        showLoadIndicator()

        superviseCall(API.uploadAvatar(body)).enqueue(object : Callback<ApiResponse<NewAvatar>> {
            override fun onFailure(call: Call<ApiResponse<NewAvatar>>, tr: Throwable) {
                tr.printStackTrace()
                // A cancelled call returns before dismissing the indicator or showing a toast;
                // onResponse checks the same way.
                if (call.isCanceled) return
                dismissLoadIndicator()

                // A timeout gets its own message, and every other failure shares a generic one.
                val errMsg = when (tr) {
                    is SocketTimeoutException -> "网络连接超时，请稍后重试"
                    else -> "网络连接失败，请稍后重试"
                }
                this@AlterAvatarActivity.toast(ApiResult.Error(errMsg).error)
            }

            override fun onResponse(call: Call<ApiResponse<NewAvatar>>, resp: Response<ApiResponse<NewAvatar>>) {
                if (call.isCanceled) return
                dismissLoadIndicator()

                // Failures are checked in order: a non-2xx status, then an empty body, then a
                // non-zero API code, which shows the server's message and code.
                if (!resp.isSuccessful) {
                    this@AlterAvatarActivity.toast(ApiResult.Error("服务器不稳定，请稍后重试").error)
                    return
                }

                val response = resp.body()
                if (response == null) {
                    this@AlterAvatarActivity.toast(ApiResult.Error("网络连接失败，请稍后重试").error)
                    return
                }
                if (response.code != 0) {
                    this@AlterAvatarActivity.toast(ApiResult.Error(response.message, response.code).error)
                    return
                }

                // A successful response without data changes nothing
                val newAvatar = response.data ?: return
                val result = ApiResult.Success(newAvatar)
                // The in-memory profile changes first; the saved account changes later on the IO
                // thread, where the task reads userId from the same cache.
                PluginCache.userProfile.avatar = result.data.url
                AsyncExecutor.runOnIoThread(AvatarUpdateTask(result))
                finish()
            }
        })
    }

    private fun startAlbumPick() {
        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(pickIntent, RC_ALBUM_PICK)
    }

    private fun startCapture() {

        val packageInfo: PackageInfo

        try {
            // If package info cannot be read, the capture is abandoned silently.
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
        } catch (e: Exception) {
            return
        }

        // The runtime permission is only needed when the manifest declares CAMERA
        var declaresCamera = false
        // A null permission list leaves declaresCamera false, so the camera opens directly.
        packageInfo.requestedPermissions?.forEach {

            if (it == Manifest.permission.CAMERA)
                declaresCamera = true
        }
        if (declaresCamera) {
            if (hasPermissions(this, arrayOf(Manifest.permission.CAMERA))) {
                startCameraCapture()
            } else {
                // The permission is requested through the host's main activity with code 333, and
                // this branch does not open the camera. If mainActivity is null, nothing happens.
                ActivityCompat.requestPermissions(PluginHostCompat.mainActivity
                        ?: return, arrayOf(Manifest.permission.CAMERA), 333)
            }
        } else {
            startCameraCapture()
        }
    }

    private fun startCameraCapture() {
        // The name comes from the current milliseconds; at time 1234 the file is 1234.jpg in the
        // app's external Pictures directory.
        mCaptureTempFile = this@AlterAvatarActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).let {
            File(it, "${System.currentTimeMillis()}.jpg")
        }

        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).also {
            // The file is handed to the camera as a URI from getUriForFile, so the camera writes
            // the full-size photo there.
            it.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(mCaptureTempFile!!))
        }
        startActivityForResult(captureIntent, RC_CAPTURE)
    }

    private fun startCrop(image: Uri) {
        // The crop activity reports back with RC_IMAGE_CROP, which leads to handleCropResult.
        ImageCropActivity.starter(this, image, RC_IMAGE_CROP)
    }
}
