/*
 * Lets the user crop an image given by Uri and returns the result to the calling activity through
 * onActivityResult. starter launches it for a result. onCreate loads the Uri into the crop view as
 * a Bitmap with Glide. The done button then reads the cropped Bitmap, compresses it to JPEG,
 * writes it under the external cache and sets RESULT_OK with that file's Uri. A missing Uri, an
 * empty crop or a failed write all finish the screen without setting a result, so the caller gets
 * the default cancelled code.
 */
package com.valmelor.sdk.plugin.center

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View

import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.valmelor.sdk.plugin.base.ktx.assertActivityNotDestroy
import com.valmelor.sdk.plugin.base.ktx.toast
import com.valmelor.sdk.plugin.base.ui.BaseTitleBarActivity
import com.valmelor.sdk.plugin.center.crop.KropView
import com.valmelor.sdk.util.FileIOUtils

import java.io.ByteArrayOutputStream
import java.io.File

class ImageCropActivity : BaseTitleBarActivity() {

    companion object {
        private const val KEY_IMAGE_URI = "IMAGE_URI"

        /**
         * The caller must handle onActivityResult with the same requestCode. On success, the
         * returned Intent's data is a file Uri.
         */
        fun starter(ctx: Activity, imageUri: Uri, requestCode: Int) {
            val intent = Intent(ctx, ImageCropActivity::class.java)
            intent.putExtra(KEY_IMAGE_URI, imageUri)
            ctx.startActivityForResult(intent, requestCode)
        }
    }

    private lateinit var mCropView: KropView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_crop)
        mCropView = findViewById(R.id.cropper)
        findViewById<View>(R.id.abc_back).setOnClickListener {
            finish()
        }
        findViewById<View>(R.id.crop_done).setOnClickListener {
            cropAndReturn()
        }
        // Without a Uri there is nothing to crop, so the screen closes at once and no result is
        // set.
        val uri = intent.getParcelableExtra<Uri>(KEY_IMAGE_URI)
        if (null == uri) {
            finish()
            return
        }
        // Glide will not start a load for a destroyed activity, so the load is skipped and only a
        // toast is shown when this check fails.
        if (!assertActivityNotDestroy()) {
            toast("图片加载失败")
            return
        }
        Glide.with(this)
            .load(uri)
            .asBitmap()
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, animation: GlideAnimation<in Bitmap>?) {
                    mCropView.setBitmap(resource)
                }

                override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                    toast("图片加载失败")
                }
            })
    }

    private fun cropAndReturn() {
        // A null crop gives no result: a toast is shown and the screen closes.
        val bitmap = mCropView.croppedBitmap
        if (null == bitmap) {
            toast("裁剪失败")
            finish()
            return
        }
        handleCropResult(bitmap)
    }

    private fun handleCropResult(bitmap: Bitmap) {
        val output = ByteArrayOutputStream()
        // Quality 80 of 100. The whole JPEG is held in memory before it is written out.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output)
        val file = createCropTempFile()
        // RESULT_OK is set only when the write succeeds. Otherwise the activity still finishes,
        // but with the default cancelled result.
        if (FileIOUtils.writeFileFromBytesByStream(file, output.toByteArray())) {
            val intent = Intent()
            intent.data = Uri.fromFile(file)
            setResult(Activity.RESULT_OK, intent)
        } else {
            toast("裁剪图片失败")
        }
        finish()
    }

    private fun createCropTempFile(): File {
        // Output goes to a crop subfolder of the app's external cache. Each file is named CROP_
        // plus the current millisecond timestamp plus .jpg.
        val dir = File(externalCacheDir, "crop")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return File(dir, "CROP_" + System.currentTimeMillis() + ".jpg")
    }

}
