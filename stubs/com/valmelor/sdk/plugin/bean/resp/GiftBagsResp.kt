// Stands in for the host SDK: the gift-pack list (Personal/welfare).
package com.valmelor.sdk.plugin.bean.resp

import com.google.gson.annotations.SerializedName
import com.valmelor.sdk.plugin.bean.GiftBag

class GiftBagsResp(@SerializedName("gifts") val giftBags: List<GiftBag> = emptyList())
