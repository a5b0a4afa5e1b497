/*
 * Shows a remote QR-code image that can be saved to the device's pictures, and a text field whose
 * key is sent to the server for exchange. onCreateView picks a portrait or landscape layout,
 * onViewCreated binds the views and wires both buttons, and onActivityCreated sets the title and
 * starts loading the image. The take button runs exchangeKey, which checks the input, shows
 * loading and enqueues a supervised call whose callbacks report through toasts. The save button
 * runs saveWxQRCode, which downloads the image through Glide and passes the file to saveToAlbum,
 * which calls isQRImageExists before writing through MediaStore on Q and later or copying into the
 * public Pictures directory below it.
 */
package com.valmelor.sdk.plugin.center

import android.content.ContentValues
import android.content.pm.ActivityInfo
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.valmelor.sdk.internal.http.ApiResponse
import com.valmelor.sdk.internal.http.ApiResult
import com.valmelor.sdk.plugin.base.PluginHostCompat
import com.valmelor.sdk.plugin.base.ktx.assertActivityNotDestroy
import com.valmelor.sdk.plugin.base.ktx.loadFormUrl
import com.valmelor.sdk.plugin.base.ktx.requireContext
import com.valmelor.sdk.plugin.base.ktx.toast
import com.valmelor.sdk.plugin.base.widget.LoadingButton
import com.valmelor.sdk.plugin.center.internal.API
import com.valmelor.sdk.util.FileUtils
import com.valmelor.sdk.util.hasRWExternalStoragePermission
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The four lateinit views are assigned only in onViewCreated, so anything that touches them,
 * including the image load in onActivityCreated, must run after it.
 */
class FreeStuffFragment : BaseCenterFragment() {

    private lateinit var mWxQRCodeImageView: ImageView
    private lateinit var mKeyEdit: EditText
    private lateinit var mSaveBtn: LoadingButton
    private lateinit var mTakeBtn: LoadingButton

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Only the exact portrait constant selects the portrait layout; any other orientation
        // value gets the landscape one. Both layouts must contain every id looked up in
        // onViewCreated.
        return inflater.inflate(
            if (PluginHostCompat.getGameActivityOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) R.layout.fragment_free_stuff
            else R.layout.fragment_free_stuff_land,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mWxQRCodeImageView = view.findViewById(R.id.wx_qr_code)
        mKeyEdit = view.findViewById(R.id.edit_key)

        mSaveBtn = view.findViewById(R.id.save)
        mSaveBtn.setText("保存到相册")
        mSaveBtn.setOnClickListener { saveWxQRCode() }

        mTakeBtn = view.findViewById(R.id.take)
        mTakeBtn.setText("领取")
        mTakeBtn.setOnClickListener { exchangeKey() }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        hostImpl.setCenterTitle(R.string.features_free_stuff)

        mWxQRCodeImageView.loadFormUrl(QR_CODE)
    }

    private fun exchangeKey() {
        val key = mKeyEdit.text.toString().trim()
        if (key.isEmpty()) {
            toast("请输入兑换码")
            return
        }
        // The button is captured in a local so the callback hides loading on the same instance
        // that showed it.
        val takeBtn = mTakeBtn
        takeBtn.showLoading()
        val call = API.exchangeKey(key)
        // The call is handed to superviseCall before it is enqueued; both callbacks return early
        // once the call is canceled.
        superviseCall(call)
        call.enqueue(object : Callback<ApiResponse<Void>> {
            override fun onResponse(
                call: Call<ApiResponse<Void>>,
                resp: Response<ApiResponse<Void>>
            ) {
                if (call.isCanceled) return
                takeBtn.hideLoading()
                // Checks run in order: HTTP status outside 2xx, then a missing body, then a
                // non-zero code in the body. Each shows its own message and stops, so an HTTP 500
                // never reads the body, while a 200 with code 1 shows the server's own message.
                if (!resp.isSuccessful) {
                    requireContext().toast(ApiResult.Error("服务器不稳定，请稍后重试").error)
                    return
                }
                val body = resp.body()
                if (body == null) {
                    requireContext().toast(ApiResult.Error("网络连接失败，请稍后重试").error)
                    return
                }
                if (body.code != 0) {
                    requireContext().toast(ApiResult.Error(body.message, body.code).error)
                    return
                }
                val data = body.data
                val result = if (data == null) ApiResult.Nil else ApiResult.Success(data)
                when (result) {
                    // The Void data is always null, so Nil is the success here.
                    is ApiResult.Success, ApiResult.Nil -> {
                        toast("兑换成功")
                        // Clearing the field means a second tap stops at the empty-key check
                        // instead of resending the same key.
                        mKeyEdit.text.clear()
                    }
                    is ApiResult.Error -> requireContext().toast(result.error)
                }
            }

            override fun onFailure(call: Call<ApiResponse<Void>>, tr: Throwable) {
                // The stack trace is printed even for canceled calls, since it comes before the
                // cancel check.
                tr.printStackTrace()
                if (call.isCanceled) return
                takeBtn.hideLoading()
                // A timeout gets its own message; any other throwable gets the generic
                // connection-failure message.
                val msg =
                    if (tr is SocketTimeoutException) "网络连接超时，请稍后重试"
                    else "网络连接失败，请稍后重试"
                requireContext().toast(ApiResult.Error(msg).error)
            }
        })
    }

    private fun saveWxQRCode() {
        // Below Android Q the legacy public Pictures directory needs the storage permission
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            && !requireContext().hasRWExternalStoragePermission()
        ) {
            toast("没有存储权限，保存失败")
            return
        }
        // Captured locally for the same reason as takeBtn, so every exit path below hides loading
        // on this instance.
        val saveBtn = mSaveBtn
        saveBtn.showLoading()
        // This check runs before Glide.with is reached; when it fails the loading state set just
        // above is undone and no download starts.
        if (!mWxQRCodeImageView.context.assertActivityNotDestroy()) {
            Log.d(TAG, "saveWxQRCode: getImageFile failed.")
            toast("保存失败")
            saveBtn.hideLoading()
            return
        }
        // Tied to this fragment, so leaving it drops the download before its callbacks run.
        Glide.with(this)
            .load(QR_CODE)
            .downloadOnly(object : SimpleTarget<File>() {
                override fun onResourceReady(
                    resource: File,
                    animation: GlideAnimation<in File>?
                ) {
                    Log.d(TAG, "saveWxQRCode: getImageFile success.")
                    // saveToAlbum shows its own result toast, so only the loading state is cleared
                    // here.
                    saveToAlbum(resource)
                    saveBtn.hideLoading()
                }

                override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                    e?.printStackTrace()
                    Log.d(TAG, "saveWxQRCode: getImageFile failed.")
                    toast("保存失败")
                    saveBtn.hideLoading()
                }
            })
    }

    private fun saveToAlbum(file: File) {
        // An existing entry short-circuits with an already-saved toast, so repeated taps do not
        // add duplicate images.
        if (isQRImageExists()) {
            toast("已保存")
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = requireContext().contentResolver
            val contentValues = ContentValues()
            contentValues.run {
                put(MediaStore.Images.Media.DISPLAY_NAME, QR_IMAGE_FILENAME)
                // The MIME type is declared as JPEG whatever bytes the downloaded file holds.
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            }
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            if (uri == null) {
                Log.d(TAG, "saveToAlbum: insert error")
                toast("保存失败")
                return
            }
            val pfd = resolver.openFileDescriptor(uri, "w")
            if (pfd == null) {
                Log.d(TAG, "saveToAlbum: openFileDescriptor error")
                toast("保存失败")
                return
            }
            var fos: FileOutputStream? = null
            var fis: FileInputStream? = null
            try {
                fos = FileOutputStream(pfd.fileDescriptor)
                fis = FileInputStream(file)
                val buf = ByteArray(1024)
                var len: Int
                // Copies in 1024-byte chunks until read returns -1 at end of stream; a 2500-byte
                // file takes reads of 1024, 1024 and 452 bytes.
                while (fis.read(buf).also { len = it } > 0) {
                    fos.write(buf, 0, len)
                }
                fos.flush()
                toast("保存成功")
            } catch (e: Exception) {
                e.printStackTrace()
                // The half-written entry is removed, so a later save does not report it as saved.
                resolver.delete(uri, null, null)
                toast("保存失败")
            } finally {
                // Close errors are ignored so they cannot replace the result toast already shown.
                try {
                    fis?.close()
                    fos?.close()
                    pfd.close()
                } catch (e: Exception) {
                    // no-op
                }
            }
        } else {
            val picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            // The path matches the one isQRImageExists checks, and the media scanner is asked to
            // index it only after a successful copy.
            val qrImg = File(picDir, "$QR_IMAGE_FILENAME.jpg")
            if (FileUtils.copyFile(file, qrImg)) {
                toast("保存成功")
                MediaScannerConnection.scanFile(context, arrayOf(qrImg.path), null, null)
            } else {
                toast("保存失败")
            }
        }
    }

    private fun isQRImageExists(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = requireContext().contentResolver
            val cursor = resolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null,
                "${MediaStore.Images.ImageColumns.TITLE}=?",
                arrayOf(QR_IMAGE_FILENAME),
                null
            )
            // Elvis binds tighter than >, so a null cursor counts as zero rows and gives false,
            // while any matching row gives true.
            val exists = cursor?.count ?: 0 > 0
            cursor?.close()
            return exists
        } else {
            val picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val qrImg = File(picDir, "$QR_IMAGE_FILENAME.jpg")
            // Only existence is tested, so any file already at this path counts as saved.
            return qrImg.exists()
        }
    }

    companion object {
        private const val TAG = "FreeStuffFragment"
        private const val QR_CODE = "http://www.game-sdk.example/static/images/weixin.jpg"
        /**
         * Shared by the save and the existence check: on Q and later it is the display name and
         * the TITLE value queried, below Q the base of the .jpg name, so changing it hides earlier
         * saves from the check.
         */
        private const val QR_IMAGE_FILENAME = "示例游戏微信公众号二维码"

        /**
         * Takes no arguments; everything the fragment shows comes from the constants above and the
         * server.
         */
        fun newInstance(): FreeStuffFragment = FreeStuffFragment()
    }

}
