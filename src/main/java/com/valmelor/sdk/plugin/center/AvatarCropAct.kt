/*
 * Loads an image from the Uri given to starter, turns it upright from its EXIF orientation, and
 * hands it to the cropper view. Loading runs on the disk-IO executor and posts either the bitmap
 * or an error toast back to the UI thread. When the user confirms, the cropped bitmap is
 * compressed to JPEG and written under the external cache. It then goes back to the caller as a
 * file Uri through setResult.
 */
package com.valmelor.sdk.plugin.center

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Window
import com.valmelor.sdk.plugin.PluginExecutors
import com.valmelor.sdk.plugin.SDK
import com.valmelor.sdk.plugin.ext.setStatusBarColor
import com.valmelor.sdk.plugin.ext.toast
import com.valmelor.sdk.util.FileIOUtils
import kotlinx.android.synthetic.main.plugin_act_avatar_crop.*
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * 头像裁剪
 */
class AvatarCropAct : Activity() {

    companion object {

        private const val KEY_URI = "URL"

        /**
         * The caller receives the result in onActivityResult under reqCode, with the file Uri in
         * the result Intent's data.
         */
        fun starter(ctx: Activity, uri: Uri, reqCode: Int) {
            val intent = Intent(ctx, AvatarCropAct::class.java)
            intent.putExtra(KEY_URI, uri)
            ctx.startActivityForResult(intent, reqCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Follow the game's orientation; Configuration and ActivityInfo use different values
        val gameOrientation = SDK.gameActivity?.resources?.configuration?.orientation
        // Set before super.onCreate so the window starts in the chosen orientation. With no game
        // activity the value is null, and portrait is used.
        requestedOrientation = if (gameOrientation == Configuration.ORIENTATION_LANDSCAPE)
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setStatusBarColor(R.color.plugin_color_primary)
        setContentView(R.layout.plugin_act_avatar_crop)
        back.setOnClickListener { finish() }
        crop_done.setOnClickListener { crop() }
        val uri = intent.getParcelableExtra<Uri>(KEY_URI)
        // Any exception from loadBitmap, including a failed path lookup or decode, is caught here
        // and turned into a toast; the cropper then has no bitmap.
        PluginExecutors.runOnDiskIo {
            try {
                val bitmap = loadBitmap(uri)
                PluginExecutors.runOnUiThread {
                    cropper.setBitmap(bitmap)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                PluginExecutors.runOnUiThread {
                    toast("获取图片失败")
                }
            }
        }
    }

    @Throws(Exception::class)
    internal fun loadBitmap(uri: Uri): Bitmap {
        val filePath = getFilePath(this, uri)
        // Get rotation angle of the image from its exif tag.
        val exif = ExifInterface(filePath)
        // 图片旋转角度
        val rotate = when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
        val matrix = Matrix()
        // Example: ORIENTATION_ROTATE_90 on a 4000x3000 image gives a 3000x4000 bitmap from
        // createBitmap below. The normal tag and unlisted tags leave the matrix as identity.
        if (rotate != 0) {
            // Setup the angle of the rotation.
            matrix.preRotate(rotate.toFloat())
        }
        // Decode our untreated Bitmap.
        val untreatedBitmap = BitmapFactory.decodeFile(filePath)
        // If decodeFile returns null, reading its width throws, and the catch in onCreate reports
        // this as a failed load.
        return Bitmap.createBitmap(untreatedBitmap, 0, 0, untreatedBitmap.width, untreatedBitmap.height, matrix, false)
    }

    // Return file path name from Uri
    private fun getFilePath(context: Context, uri: Uri): String {
        // A file Uri already carries the path, and other schemes are looked up through the
        // MediaStore DATA column. A null scheme throws on the !!.
        if (uri.scheme!!.startsWith("file"))
            return uri.encodedPath!!

        val cr = context.contentResolver
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        val cursor = MediaStore.Images.Media.query(cr, uri, proj)

        // The cursor is closed also when a column or row is missing and the lookup throws.
        try {
            val columnIndex = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()

            val filePath = cursor.getString(columnIndex)
            return filePath
        } finally {
            cursor?.close()
        }
    }

    /**
     * A null crop result closes the screen without setResult, so the caller sees RESULT_CANCELED.
     */
    private fun crop() {
        val cropBitmap = cropper.croppedBitmap
        if (cropBitmap == null) {
            toast("裁剪失败")
            finish()
        } else {
            onCropResult(cropBitmap)
        }
    }

    private fun onCropResult(bitmap: Bitmap) {
        val bos = ByteArrayOutputStream()
        // The quality is 80 out of 100, and the whole JPEG is held in memory before it is written.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos)
        val cacheFile = createCropTempFile()
        val cacheDone = FileIOUtils.writeFileFromBytesByStream(cacheFile, bos.toByteArray())
        if (cacheDone) {
            val data = Intent()
            data.data = Uri.fromFile(cacheFile)
            setResult(Activity.RESULT_OK, data)
        } else {
            toast("裁剪图片失败")
        }
        // finish runs on both branches. A failed write sets no result, so the caller gets
        // RESULT_CANCELED.
        finish()
    }

    private fun createCropTempFile(): File {
        val cacheDir = File(externalCacheDir, "crop")
        if (!cacheDir.exists()) cacheDir.mkdirs()
        // Each crop gets a new file in the crop folder, named by the current time in milliseconds
        // with a .jpg suffix.
        val fileName = "${System.currentTimeMillis()}.jpg"
        return File(cacheDir, fileName)
    }
}
