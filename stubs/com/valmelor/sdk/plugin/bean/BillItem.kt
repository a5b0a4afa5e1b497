// Stands in for the host SDK: a bill record (Personal/chargeListInApp).
package com.valmelor.sdk.plugin.bean

import com.google.gson.annotations.SerializedName

class BillItem {
    @SerializedName("id") var id: String? = null
    /** Seconds. */
    @SerializedName("addtime") var datetime: Int = 0
    @SerializedName("contactname") var productName: String? = null
    @SerializedName("money") var sum: String? = null
    @SerializedName("status") var status: String? = null

    val isPaySuccess get() = "succ" == status
}
