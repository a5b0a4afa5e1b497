/*
 * Holds the URL returned after an avatar upload; equality and hash both depend on that URL alone.
 */
package com.valmelor.sdk.plugin.center.internal

/**
 * 新头像
 */
internal data class NewAvatar(var url: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NewAvatar) return false
        return url == other.url
    }

    override fun hashCode(): Int {
        return url.hashCode()
    }
}
