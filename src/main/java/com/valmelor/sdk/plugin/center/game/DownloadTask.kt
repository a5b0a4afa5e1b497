/*
 * Carries a download's url, display name and package name between components as a Parcelable, so
 * it can be passed as an intent extra to DownloadService.
 */
package com.valmelor.sdk.plugin.center.game

import android.os.Parcel
import android.os.Parcelable

/**
 * @description 下载任务数据类
 */
data class DownloadTask(
    val url: String,
    val name: String,
    val packageName: String
) : Parcelable {

    /**
     * Reads the three strings in the same order that writeToParcel writes them; changing either
     * order would swap fields.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readString()!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(url)
        writeString(name)
        writeString(packageName)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DownloadTask> = object : Parcelable.Creator<DownloadTask> {
            override fun createFromParcel(source: Parcel): DownloadTask = DownloadTask(source)
            override fun newArray(size: Int): Array<DownloadTask?> = arrayOfNulls(size)
        }
    }
}
