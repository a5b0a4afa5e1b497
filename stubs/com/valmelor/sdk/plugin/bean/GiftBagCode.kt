// Stands in for the host SDK: the code handed out for a claimed gift pack (Personal/get_one_card).
package com.valmelor.sdk.plugin.bean

import com.google.gson.annotations.SerializedName

class GiftBagCode(@SerializedName("card_no") val code: String? = null)
