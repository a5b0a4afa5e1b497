/*
 * Runs the free-stuff screen, which has two independent actions, each driving its own
 * LoadingButton. Redeeming sends the trimmed code through PluginApi and registers the call with
 * manageCall. On a zero result code it raises the cached balance, and a cancelled call returns
 * before touching any view. Saving downloads the QR_CODE file with Glide, copies it into the
 * public Pictures directory and asks the media scanner to index it.
 */
package com.valmelor.sdk.plugin.center

import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.valmelor.sdk.KYInnerApi
import com.valmelor.sdk.bean.BaseResponse
import com.valmelor.sdk.plugin.PluginCache
import com.valmelor.sdk.plugin.api.PluginApi
import com.valmelor.sdk.plugin.ctx
import com.valmelor.sdk.plugin.ext.assertActivityNotDestroy
import com.valmelor.sdk.plugin.ext.hasPermissions
import com.valmelor.sdk.plugin.ext.loadImage
import com.valmelor.sdk.plugin.ext.toast
import com.valmelor.sdk.plugin.widget.LoadingButton
import com.valmelor.sdk.util.FileUtils

import java.io.File
import java.net.SocketTimeoutException

import retrofit2.Callback
import retrofit2.Response

internal class FreeStuffFrag : BaseCenterFrag() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.plugin_frag_free_stuff, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both buttons get a label and a label text size of 12 before their click handlers are
        // attached.
        this.view.findViewById<LoadingButton>(R.id.save_wx_qr_code).setLabel(R.string.plugin_save_to_local)
        this.view.findViewById<LoadingButton>(R.id.save_wx_qr_code).setLabelTextSize(12)
        this.view.findViewById<LoadingButton>(R.id.save_wx_qr_code).setOnClickListener {
            saveWxQRCode()
        }

        this.view.findViewById<LoadingButton>(R.id.take).setLabel(R.string.plugin_get)
        this.view.findViewById<LoadingButton>(R.id.take).setLabelTextSize(12)
        this.view.findViewById<LoadingButton>(R.id.take).setOnClickListener {
            exchangeCode()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        centerHost.setCenterTitle(R.string.plugin_func_free_stuff)
        val weChatQRCode = view.findViewById<ImageView>(R.id.weChatQRCode)
        // The address shown here is the same QR_CODE that saveWxQRCode later downloads as a file.
        weChatQRCode.loadImage(QR_CODE)
    }

    private fun exchangeCode() {
        val code = view.findViewById<EditText>(R.id.codeEdit).text.toString().trim()

        // An empty or whitespace-only entry never reaches the network; for example, "  " trims to
        // "" and only produces a toast.
        if (code.isEmpty()) {
            toast(this, "请输入兑换码")
            return
        }

        // Each callback hides the loading state again, unless the call was cancelled.
        view.findViewById<LoadingButton>(R.id.take).showLoading()
        val call = PluginApi.service().exchangeCode(code)
        // The call is registered before it is enqueued, so it is already tracked when the request
        // starts.
        manageCall(call)
        call.enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(call: retrofit2.Call<BaseResponse<Any>>,
                                    response: Response<BaseResponse<Any>>) {
                // A cancelled call returns first, so neither the view lookup nor any toast runs.
                if (call.isCanceled)
                    return

                view.findViewById<LoadingButton>(R.id.take).hideLoading()

                // Failures are checked in order: a non-2xx HTTP status, then a missing body, then
                // a non-zero result code whose errorMsg is shown.
                if (!response.isSuccessful) {
                    toast(ctx, "服务器不稳定，请稍后重试。")
                    return
                }

                val res = response.body()

                if (res == null) {
                    toast(ctx, "网络连接失败，请稍后重试。")
                    return
                }

                if (res.code != 0) {
                    toast(ctx, res.errorMsg)
                    return
                }

                // With no cached user profile, a successful exchange ends here without the success
                // toast.
                val user = PluginCache.getInstance().userProfile ?: return
                // Only a balance that parses as a float is updated; for example, "10.5" becomes
                // "12.5", while an unparseable string stays as it is.
                user.balance.toFloatOrNull()?.let { user.balance = (it + 2).toString() }

                toast(this@FreeStuffFrag, "兑换成功")
            }

            override fun onFailure(call: retrofit2.Call<BaseResponse<Any>>, t: Throwable) {
               t.printStackTrace()
                if (call.isCanceled)
                    return

                view.findViewById<LoadingButton>(R.id.take).hideLoading()

                // Timeouts get their own message, and every other Throwable shares the generic
                // connection-failure text.
                when (t) {
                    is SocketTimeoutException -> {
                        toast(ctx, "网络连接超时，请稍后重试。")
                    }
                    else -> {
                        toast(ctx, "网络连接失败，请稍后重试。")
                    }
                }
            }
        })
    }



    private fun saveWxQRCode() {
        // The permission check runs against the game activity from KYInnerApi, not this fragment's
        // activity, and if there is none the save fails at once.
        val act = KYInnerApi.getInstance().gameActivity
        if (act == null) {
            toast(this, "保存失败")
            return
        }
        // Without write permission, saving stops before the button shows loading.
        if (!act.hasPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            toast(this, "没有存储权限，保存失败")
            return
        }
        view.findViewById<LoadingButton>(R.id.save_wx_qr_code).showLoading()

        val image = view.findViewById<ImageView>(R.id.weChatQRCode)

        if (!image.context.assertActivityNotDestroy()) return

        // downloadOnly yields the downloaded file, not a decoded bitmap, so the bytes copied are
        // the image as served. Tied to this fragment, so leaving it drops the download before its
        // callbacks touch the view.
        Glide.with(this).load(QR_CODE).downloadOnly(object : SimpleTarget<File>() {
            override fun onResourceReady(resource: File, glideAnimation: GlideAnimation<in File>?) {
                saveToPhotoAlbum(resource)
            }

            override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
                e?.printStackTrace()
                toast(this@FreeStuffFrag, "保存失败")
                view.findViewById<LoadingButton>(R.id.save_wx_qr_code).hideLoading()
            }
        })
    }

    private fun saveToPhotoAlbum(resource: File) {
        // Loading ends as soon as the downloaded file arrives, before the copy result is known.
        view.findViewById<LoadingButton>(R.id.save_wx_qr_code).hideLoading()
        val picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

        val file = File(picDir, "示例微信公众号二维码.jpg")

        // An existing file with this fixed name counts as already saved and is not overwritten.
        if (file.exists()) {
            toast(this@FreeStuffFrag, "已保存")
            return
        }

        if (!FileUtils.copyFile(resource, file)) {
            toast(this@FreeStuffFrag, "保存失败")
            return
        }

        toast(this@FreeStuffFrag, "保存成功")
        // Scanning the new path lets the media store list the picture in gallery apps; with a null
        // callback, completion is not observed.
        MediaScannerConnection.scanFile(context, arrayOf(file.path), null, null)
    }

    companion object {

        fun newInstance(): FreeStuffFrag {
            return FreeStuffFrag()
        }

        private const val QR_CODE = "http://cdn.example/static/images/weixin.jpg"
    }
}
