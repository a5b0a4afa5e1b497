package com.valmelor.sdk.plugin.center.internal

import com.google.gson.annotations.SerializedName

/**
 * 礼包列表
 */
data class GiftsWrap(@SerializedName("gifts") var gifts: List<Gift>)
