/*
 * Holds one payment record read through Gson field names; a payment counts as successful only when
 * status equals "succ".
 */
package com.valmelor.sdk.plugin.center.internal

import com.google.gson.annotations.SerializedName

data class PayRecord(
    var id: String?,
    @SerializedName("addtime")
    var datetime: Int = 0,
    @SerializedName("contactname")
    var productName: String?,
    @SerializedName("money")
    var amount: String?,
    @SerializedName("status")
    var status: String?,
) {
    val isPaySuccess get() = "succ" == status
}
