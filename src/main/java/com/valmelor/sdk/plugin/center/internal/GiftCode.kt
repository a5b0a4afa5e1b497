/*
 * Wraps one claimed gift code read from the card_no key; the code may be null, two null codes
 * compare equal, and a null code hashes to 0.
 */
package com.valmelor.sdk.plugin.center.internal

import com.google.gson.annotations.SerializedName

/**
 * 礼包码
 */
internal data class GiftCode(@SerializedName("card_no") var code: String?) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GiftCode) return false
        if (code != other.code) return false
        return true
    }

    override fun hashCode(): Int {
        return code?.hashCode() ?: 0
    }
}
