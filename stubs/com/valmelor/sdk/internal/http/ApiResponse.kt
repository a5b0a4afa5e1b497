// Stands in for the host SDK: the server's envelope as the new plug-in API reads it.
package com.valmelor.sdk.internal.http

import com.google.gson.annotations.SerializedName

class ApiResponse<T>(
    /** 0 means success. */
    @SerializedName("code") val code: Int,
    @SerializedName("msg") val message: String,
    @SerializedName("data") val data: T
)
