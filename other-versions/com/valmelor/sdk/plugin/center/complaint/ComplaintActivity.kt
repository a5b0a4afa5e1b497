/*
 * Collects a complaint (a chosen type, a contact, a description and optional album screenshots)
 * and uploads it as one multipart form. The type dialog reports back through onComplaintSelected,
 * and album picks arrive in onActivityResult and go into the screenshots adapter, whose observer
 * keeps the size label current. The button runs doComplaint, which validates the form, compresses
 * the screenshots on an IO thread and then passes the files back on the UI thread to submit.
 * submit encrypts the fields, attaches the images and enqueues the request, and its callback hides
 * the loading state and toasts errors or finishes on success. Compressed files are recorded and
 * deleted when the activity is destroyed.
 */
package com.valmelor.sdk.plugin.center.complaint

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import com.valmelor.sdk.internal.AsyncExecutor
import com.valmelor.sdk.internal.http.ApiResponse
import com.valmelor.sdk.internal.http.ApiResult
import com.valmelor.sdk.plugin.base.PluginCache
import com.valmelor.sdk.plugin.base.PluginHostCompat
import com.valmelor.sdk.plugin.base.ktx.toast
import com.valmelor.sdk.plugin.base.ui.BaseTitleBarActivity
import com.valmelor.sdk.plugin.base.widget.LoadingButton
import com.valmelor.sdk.plugin.center.R
import com.valmelor.sdk.plugin.center.internal.encryptParameters
import com.valmelor.sdk.plugin.center.internal.getAPI
import com.valmelor.sdk.plugin.center.luban.Luban
import com.valmelor.sdk.util.getAppName
import java.io.File
import java.net.SocketTimeoutException
import java.net.URLEncoder
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ComplaintActivity : BaseTitleBarActivity(),
        SelectComplaintTypeDialog.OnComplaintSelectListener {

    companion object {

        private const val TAG = "ComplaintAct"

        /**
         * Request code that matches album picks in onActivityResult. Results with any other code
         * are ignored.
         */
        private const val RC_ALBUM_PICK = 233

        fun starter(ctx: Context) {
            val intent = Intent(ctx, ComplaintActivity::class.java)
            ctx.startActivity(intent)
        }
    }

    private lateinit var mSelectComplaintTypeText: TextView
    private lateinit var mScreenshotsAdapter: ScreenshotsAdapter
    private lateinit var mComplaintBtn: LoadingButton
    private lateinit var mScreenshotsGrid: GridView
    private lateinit var mScreenshotsSize: TextView
    private lateinit var mContactEdit: EditText
    private lateinit var mComplaintContentEdit: EditText


    /**
     * Holds 0 until a type is chosen. doComplaint refuses to send while it is 0 or below.
     */
    private var mSelectedComplaintType: Int = 0

    /**
     * Gathers every file that submit is given, across repeated attempts. The files are only
     * deleted in onDestroy, so those from a failed attempt stay on disk until then.
     */
    private val mCompressTempFiles: MutableList<File> = ArrayList()

    /**
     * Runs whenever the adapter reports a data change, such as after an album pick is added, so
     * the size label always matches the adapter.
     */
    private val mScreenshotsChanged = object : DataSetObserver() {
        override fun onChanged() {
            updateCaptureSizeText()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_complaint)

        mSelectComplaintTypeText = findViewById(R.id.selected_complaint_type)
        mContactEdit = findViewById(R.id.edit_contact)
        mComplaintContentEdit = findViewById(R.id.edit_complaint_content)
        mScreenshotsGrid = findViewById(R.id.grid)
        mScreenshotsSize = findViewById(R.id.screenshot_size)
        mComplaintBtn = findViewById(R.id.complaint)

        mComplaintBtn.setText("投诉")
        mComplaintBtn.setOnClickListener { doComplaint() }


        val gameNameText: TextView = findViewById(R.id.game_name)
        val accountNameText: TextView = findViewById(R.id.account)

        gameNameText.text = getAppName()
        accountNameText.text = PluginCache.userProfile.username

        mScreenshotsAdapter = ScreenshotsAdapter()
        // Registered here and unregistered in onDestroy, so the adapter does not keep calling into
        // a finished activity.
        mScreenshotsAdapter.registerDataSetObserver(mScreenshotsChanged)
        mScreenshotsGrid.adapter = mScreenshotsAdapter
        // Only the cell whose view type equals the add-screenshot layout opens the picker. Clicks
        // on existing screenshots do nothing.
        mScreenshotsGrid.setOnItemClickListener { _, _, position, _ ->
            if (mScreenshotsAdapter.getItemViewType(position) == R.layout.item_add_screenshot) {
                addScreenshot()
            }
        }

        findViewById<View>(R.id.show_complaint_types).setOnClickListener {
            SelectComplaintTypeDialog.newInstance().show(supportFragmentManager)
        }
        findViewById<View>(R.id.abc_back).setOnClickListener {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, a foreign request code, a null intent or a null URI all leave the
        // adapter unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == RC_ALBUM_PICK) {
            data?.let {
                it.data?.let {
                    mScreenshotsAdapter.add(it)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // super.onDestroy runs first, and the cleanup here still works afterwards because it only
        // touches fields.
        mScreenshotsAdapter.unregisterDataSetObserver(mScreenshotsChanged)

        mCompressTempFiles.forEach {
            it.delete()
        }
    }

    override fun onComplaintSelected(complaint: String, pos: Int) {
        mSelectComplaintTypeText.text = complaint
        // complaint types are 1-based; 0 means none selected
        mSelectedComplaintType = pos + 1
    }

    private fun updateCaptureSizeText() {
        mScreenshotsSize.text = getString(R.string.fmt_complaint_screenshots_size, mScreenshotsAdapter.itemSize())
    }

    private fun addScreenshot() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, RC_ALBUM_PICK)
    }

    /**
     * Each check stops at the first missing field with a toast, so the loading state starts only
     * for a complete form.
     */
    private fun doComplaint() {
        if (mSelectedComplaintType <= 0) {
            toast("请选择投诉类型")
            return
        }

        val contact = mContactEdit.text.toString().trim()
        if (contact.isEmpty()) {
            toast("请填写联系方式")
            return
        }

        // The check uses the trimmed text but keeps the raw value, and submit reads and trims the
        // field again instead of using this value.
        val complaintContent = mComplaintContentEdit.text.toString()
        if (complaintContent.trim().isEmpty()) {
            toast("请填写投诉描述")
            return
        }

        mComplaintBtn.showLoading()

        // The adapter's items are taken on the UI thread before the background work begins, so the
        // compressor gets the list as it stood at the time of the click.
        val screenshots = mScreenshotsAdapter.items()
        // The button stays in its loading state until one of the request callbacks hides it, which
        // blocks a second tap during compression.
        AsyncExecutor.runOnIoThread {
            // Compressed output goes into the directory from createCompressDir. The returned files
            // are what gets uploaded and later deleted.
            val compressedFiles = Luban.with(this)
                    .setTargetDir(createCompressDir())
                    .load(screenshots)
                    .get()

            // Switch back to the UI thread because submit reads the edit texts and updates the
            // button and toasts. A screen closed meanwhile sends nothing and deletes the files.
            AsyncExecutor.runOnUiThread {
                if (isDestroyed) compressedFiles.forEach { it.delete() } else submit(compressedFiles)
            }
        }
    }

    internal fun submit(imageFiles: List<File>) {
        // The files are recorded before the request is sent, so onDestroy deletes them whether the
        // upload succeeds or fails.
        mCompressTempFiles.addAll(imageFiles)

        val contact = mContactEdit.text.toString().trim()
        val complaintContent = mComplaintContentEdit.text.toString().trim()
        val userProfile = PluginCache.userProfile
        // Contact and content are URL-encoded as UTF-8 before the whole map is encrypted into the
        // single "data" form part.
        val params = mapOf(
                "appId" to PluginHostCompat.appId.toString(),
                "userid" to userProfile.userId,
                "sessionid" to userProfile.sessionId,
                "type" to mSelectedComplaintType.toString(),
                "contact" to URLEncoder.encode(contact, "UTF-8"),
                "content" to URLEncoder.encode(complaintContent, "UTF-8")
        )

        val requestBodyBuilder = MultipartBody.Builder()
        requestBodyBuilder.setType(MultipartBody.FORM)
        requestBodyBuilder.addFormDataPart("data", params.encryptParameters())

        imageFiles.forEach {
            requestBodyBuilder.addFormDataPart(
                    "photos[]", it.name,
                    RequestBody.create(MediaType.parse("image/*"), it))
        }

        val call = getAPI().complaint(requestBodyBuilder.build())

        // Both callbacks check isCanceled first, so a cancelled call neither touches the button
        // nor shows a toast.
        superviseCall(call).enqueue(object : Callback<ApiResponse<Void>> {
            override fun onFailure(call: Call<ApiResponse<Void>>, tr: Throwable) {
                tr.printStackTrace()

                if (!call.isCanceled) {
                    mComplaintBtn.hideLoading()

                    // Only a SocketTimeoutException gets the timeout message. Every other
                    // throwable gets the generic connection message.
                    val errMsg = if (tr is SocketTimeoutException) "网络连接超时，请稍后重试" else "网络连接失败，请稍后重试"
                    when (val result: ApiResult<Void> = ApiResult.Error(errMsg)) {
                        is ApiResult.Error -> toast(result.error)
                    }
                }
            }

            override fun onResponse(call: Call<ApiResponse<Void>>, resp: Response<ApiResponse<Void>>) {
                if (call.isCanceled) return
                mComplaintBtn.hideLoading()

                // Responses are checked in a fixed order: a non-2xx status, then a missing body,
                // then a nonzero business code, then the data. Each failure toasts and returns
                // before success is reached.
                if (!resp.isSuccessful) {
                    when (val result: ApiResult<Void> = ApiResult.Error("服务器不稳定，请稍后重试")) {
                        is ApiResult.Error -> toast(result.error)
                    }
                    return
                }

                val body = resp.body()
                if (body == null) {
                    when (val result: ApiResult<Void> = ApiResult.Error("网络连接失败，请稍后重试")) {
                        is ApiResult.Error -> toast(result.error)
                    }
                    return
                }

                // A code of 0 means success, and any other code shows the server's own message.
                if (body.code != 0) {
                    when (val result: ApiResult<Void> = ApiResult.Error(body.message, body.code)) {
                        is ApiResult.Error -> toast(result.error)
                    }
                    return
                }

                val data = body.data
                if (data == null) {
                    // The Void data is always null, so Nil is the success here.
                    when (val result: ApiResult<Void> = ApiResult.Nil) {
                        is ApiResult.Error -> toast(result.error)
                        is ApiResult.Success, ApiResult.Nil -> {
                            toast("投诉成功")
                            finish()
                        }
                    }
                } else {
                    // Any non-null data counts as success in the same way as Nil: it toasts and
                    // then closes the screen.
                    when (val result: ApiResult<Void> = ApiResult.Success(data)) {
                        is ApiResult.Error -> toast(result.error)
                        is ApiResult.Success -> {
                            toast("投诉成功")
                            finish()
                        }
                    }
                }
            }
        })
    }

    /**
     * Creates the "compress" folder under the external cache when it is missing, without checking
     * mkdirs' result, and returns its path string for the compressor's target directory.
     */
    internal fun createCompressDir() = File(externalCacheDir, "compress").apply {
        if (!exists()) {
            mkdirs()
        }
    }.path

}
