/*
 * Signs and encrypts request parameters: the sorted key=value string plus the host app key is
 * MD5-hashed into a lowercase sign, which is added under "sign" before the map is encoded again
 * and AES-encrypted.
 */
package com.valmelor.sdk.plugin.center.internal

import com.valmelor.sdk.internal.Encipher
import com.valmelor.sdk.plugin.base.PluginHostCompat
import com.valmelor.sdk.util.EncryptUtils
import com.valmelor.sdk.util.isNotNullOrEmpty
import java.util.Locale

/**
 * 参数加密流程
 */
fun encryptParameters(params: Map<String, String>): String {
    val sign = EncryptUtils.encryptMD5ToString(encodeParameters(params) + PluginHostCompat.appKey)
        .lowercase(Locale.getDefault())
    val signMap = params.toMutableMap()
    signMap["sign"] = sign
    return Encipher.aesEncryptApi(encodeParameters(signMap))
}

fun encodeParameters(params: Map<String, String>): String {
    if (params.isEmpty()) {
        throw IllegalStateException("params is empty!")
    }
    val map = mutableMapOf<String, String>()
    // Empty values are dropped before sorting, so {b=2, a=1, c empty} encodes as a=1&b=2.
    for ((key, value) in params) {
        if (value.isNotNullOrEmpty()) map[key] = value
    }
    val sb = StringBuilder()
    for ((key, value) in map.toSortedMap()) {
        sb.append(key).append("=").append(value).append("&")
    }
    return sb.toString().removeSuffix("&")
}
