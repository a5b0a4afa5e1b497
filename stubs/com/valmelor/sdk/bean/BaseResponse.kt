// Stands in for the host SDK: the server's envelope as the old plug-in API reads it.
package com.valmelor.sdk.bean

import com.google.gson.annotations.SerializedName

class BaseResponse<T>(
    /** 0 means success. */
    @SerializedName("code") val code: Int,
    @SerializedName("msg") val errorMsg: String?,
    @get:JvmName("data") @SerializedName("data") val data: T
) {
    fun getData(): T = data
}
