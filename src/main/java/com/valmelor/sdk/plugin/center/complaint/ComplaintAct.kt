/*
 * Collects a complaint (type, contact, description and up to three pictures) and posts it as a
 * multipart form. The type comes back through onComplaintSelected and the pictures through
 * onActivityResult into ComplaintCapturesAdapter. doComplaint checks the inputs, then re-encodes
 * each picked image as a JPEG on a disk-IO thread. It then hands the files to submit on the main
 * thread, which sends the request and closes the screen once the server accepts it. Every JPEG
 * handed to submit is remembered and deleted in onDestroy.
 */
package com.valmelor.sdk.plugin.center.complaint

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.valmelor.sdk.bean.BaseResponse
import com.valmelor.sdk.plugin.BaseCallerAct
import com.valmelor.sdk.plugin.PluginCache
import com.valmelor.sdk.plugin.PluginExecutors
import com.valmelor.sdk.plugin.APP_ID
import com.valmelor.sdk.plugin.SESSION_ID
import com.valmelor.sdk.plugin.UID
import com.valmelor.sdk.plugin.ctx
import com.valmelor.sdk.plugin.api.PluginApi
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.ext.setStatusBarColor
import com.valmelor.sdk.plugin.ext.startPick
import com.valmelor.sdk.plugin.ext.toast
import com.valmelor.sdk.plugin.widget.LoadingButton
import com.valmelor.sdk.util.KYUtils
import com.valmelor.sdk.util.Logger
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView

import java.io.File
import java.net.SocketTimeoutException

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ComplaintAct : BaseCallerAct(), SelectComplaintTypeDialog.OnComplaintSelectListener {

    companion object {
        private const val TAG = "ComplaintAct"
        /**
         * Request code that onActivityResult matches, so results from other launches are ignored.
         */
        private const val RC_PICK = 251
        fun starter(ctx: Context) {
            ctx.startActivity(Intent(ctx, ComplaintAct::class.java))
        }
    }

    private lateinit var mCapturesAdapter: ComplaintCapturesAdapter
    /**
     * Zero means no type chosen yet. onComplaintSelected stores dialog position plus one, so the
     * first entry becomes 1 and doComplaint can reject anything at or below zero.
     */
    private var mSelectedComplaintType = 0
    /**
     * JPEGs already handed to submit, kept until onDestroy because the upload reads them from disk
     * after submit returns.
     */
    private val mCompressTempFiles = ArrayList<File>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setStatusBarColor(this, R.color.plugin_color_primary)
        setContentView(R.layout.plugin_act_complaint)
        findViewById<LoadingButton>(R.id.complaint).setLabel("投诉")
        findViewById<TextView>(R.id.account).text = PluginCache.getInstance().userProfile?.username ?: ""
        findViewById<TextView>(R.id.game_name).text = KYUtils.getAppName()
        findViewById<TextView>(R.id.captureSize).text = getString(R.string.plugin_fmt_capture_size, 0)
        findViewById<ImageView>(R.id.back).setOnClickListener { super.onBackPressed() }
        findViewById<ImageView>(R.id.selectComplaintType).setOnClickListener { SelectComplaintTypeDialog.newInstance().show(supportFragmentManager) }
        findViewById<LoadingButton>(R.id.complaint).setOnClickListener { doComplaint() }
        // Three columns, so the adapter's at most three tiles fit on one row.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(this, 3)
        mCapturesAdapter = ComplaintCapturesAdapter()
        mCapturesAdapter.setActionHandler(object : ComplaintCapturesAdapter.CapturesActionHandler {
            override fun onAddClick() {
                startPick(this@ComplaintAct, RC_PICK)
            }

            override fun onDeleteClick(pos: Int) {
                mCapturesAdapter.delete(pos)
                updateCaptureSizeText()
            }
        })
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mCapturesAdapter
    }

    override fun onComplaintSelected(complaint: String, pos: Int) {
        findViewById<TextView>(R.id.complaintType).text = complaint
        mSelectedComplaintType = pos + 1
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Needs a returned Intent as well as RESULT_OK; a cancelled pick adds nothing.
        if (requestCode == RC_PICK && resultCode == Activity.RESULT_OK && data != null) {
            val imageUri = data.data
            Logger.d(TAG, "onActivityResult: 相册返回图片== $imageUri")
            mCapturesAdapter.add(imageUri)
            updateCaptureSizeText()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mCompressTempFiles.forEach {
            it.delete()
        }
    }

    private fun updateCaptureSizeText() {
        // Counts only real pictures, not the add tile, so the label reads 0 to 3.
        findViewById<TextView>(R.id.captureSize).text = getString(R.string.plugin_fmt_capture_size, mCapturesAdapter.itemSize())
    }

    // 录入投诉信息
    private fun doComplaint() {
        // The checks run in order and stop at the first failure, so only one toast is shown per
        // tap.
        if (mSelectedComplaintType <= 0) {
            toast(this, "请选择投诉类型")
            return
        }
        val contact = findViewById<EditText>(R.id.contactEdit).text.toString().trim()
        if (contact.isEmpty()) {
            toast(this, "请填写联系方式")
            return
        }
        val complaintDesc = findViewById<EditText>(R.id.complaintDescEdit).text.toString().trim()
        if (complaintDesc.isEmpty()) {
            toast(this, "请填写投诉描述")
            return
        }
        // 弹出loading
        findViewById<LoadingButton>(R.id.complaint).showLoading()
        // 压缩文件
        val uris = mCapturesAdapter.items()
        Log.d(TAG, "doComplaint: ${uris.size}")
        // Decoding and re-encoding full-size images is too slow for the main thread, so the loop
        // runs here and the result goes back through runOnUiThread.
        PluginExecutors.runOnDiskIo {
            val outDir = createCompressDir()
            val files = ArrayList<File>()
            // A URI that cannot be opened, or whose stream does not decode to a bitmap, is skipped
            // without notice, so fewer photos than picked may be uploaded.
            uris.forEach { uri ->
                runCatching { contentResolver.openInputStream(uri) }.getOrNull()?.use { input ->
                    val bitmap = BitmapFactory.decodeStream(input)
                    if (bitmap != null) {
                        // The index is the count of files already written, so names stay unique
                        // within one run even if millis repeat. For example, with the second URI
                        // skipped, the third picture gets suffix _1.
                        val file = File(outDir, "${System.currentTimeMillis()}_${files.size}.jpg")
                        // Every image is re-encoded as JPEG at quality 80, whatever format it was
                        // picked in.
                        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
                        // Frees the pixel memory at once instead of holding up to three full
                        // bitmaps at the same time.
                        bitmap.recycle()
                        files.add(file)
                    }
                }
            }
            // submit reads views and starts the request, so it has to run on the main thread. A
            // screen closed meanwhile sends nothing and deletes the files.
            runOnUiThread { if (isDestroyed) files.forEach { it.delete() } else submit(files) }
        }
    }

    /**
     * Must run on the main thread. It reads the same two fields that doComplaint checked, so text
     * edited during compression is what gets sent.
     */
    internal fun submit(files: List<File>) {
        // Recorded before sending so that onDestroy removes them whether or not the request
        // succeeds.
        mCompressTempFiles.addAll(files)
        files.forEach {
            Log.d(TAG, "submit: ${it.absolutePath}")
        }
        val contact = findViewById<EditText>(R.id.contactEdit).text.toString().trim()
        val content = findViewById<EditText>(R.id.complaintDescEdit).text.toString().trim()
        // 组织数据
        val bodyBuilder = MultipartBody.Builder()
            .apply { setType(MultipartBody.FORM) }
            .apply { addFormDataPart("userid", UID) }
            .apply { addFormDataPart("sessionid", SESSION_ID) }
            .apply { addFormDataPart("appId", APP_ID.toString()) }
            .apply { addFormDataPart("type", mSelectedComplaintType.toString()) }
            .apply { addFormDataPart("contact", contact) }
            .apply { addFormDataPart("content", content) }
        // 压缩后的文件数据
        files.forEach {
            // Each photo goes under the same array-style field name, so the server receives them
            // as one list.
            bodyBuilder.addFormDataPart("photos[]", it.name, RequestBody.create(MediaType.parse("image/jpeg"), it))
        }
        val service = PluginApi.service()
        val call = service.complaint(bodyBuilder.build())
        // The call is handed to the base activity before it is enqueued.
        manageCall(call)
        call.enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                // A cancelled call leaves the button and screen untouched.
                if (call.isCanceled) return
                findViewById<LoadingButton>(R.id.complaint).hideLoading()
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body == null) toast(ctx, "网络连接失败，请稍后重试。") else {
                        // Only code 0 counts as success and closes the screen; any other code
                        // shows the server's message and keeps the form for another try.
                        if (body.code != 0) toast(ctx, body.errorMsg) else {
                            toast(this@ComplaintAct, "投诉成功")
                            finish()
                        }
                    }
                } else {
                    toast(ctx, "服务器不稳定，请稍后重试。")
                }
            }

            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                t.printStackTrace()
                if (call.isCanceled) return
                findViewById<LoadingButton>(R.id.complaint).hideLoading()
                if (t is SocketTimeoutException) {
                    toast(ctx, "网络连接超时，请稍后重试。")
                } else {
                    toast(ctx, "网络连接失败，请稍后重试。")
                }
            }
        })
    }

    /**
     * Lives under the app's external cache directory and is created on first use. mkdirs failure
     * is not checked, so a missing directory shows up later when the file is written.
     */
    internal fun createCompressDir(): String {
        val outDir = File(externalCacheDir, "compress")
        if (!outDir.exists()) outDir.mkdirs()
        Log.d(TAG, "createCompressDir: ${outDir.absolutePath}")
        return outDir.absolutePath
    }
}
