// Stands in for the host SDK: the answer of a real-name check (Personal/certify, Personal/certify_gov).
package com.valmelor.sdk.plugin.base.internal

import com.google.gson.annotations.SerializedName

class RealnameAuthResult(
    /** 0 = verified, 1 = pending review, else failed. */
    @SerializedName("state") val state: Int = 2,
    @SerializedName("age") val age: Int = 0
)
