/*
 * A gift pack that Gson parses using the names in @SerializedName and that Android components pass
 * around as a Parcelable. got() treats any non-empty code as claimed. The Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package com.valmelor.sdk.plugin.center.internal

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * 礼包
 */
data class Gift(
    @SerializedName("id") var id: String,
    /**
     * 5 需绑定手机，6 需实名认证
     */
    @SerializedName("type") var type: Int = 0,
    @SerializedName("icon") var icon: String?,
    @SerializedName("title") var title: String?,
    @SerializedName("content") var content: String?,
    /**
     * 使用方法
     */
    @SerializedName("usage") var usage: String?,
    /**
     * 礼包码，领取后才有
     */
    @SerializedName("card_no") var code: String?,
    /**
     * 剩余百分比
     */
    @SerializedName("residue_percent") var residuePercent: Int = 0
) : Parcelable {

    /**
     * 是否已领取
     */
    fun got() = !code.isNullOrEmpty()

    /**
     * Reads in write order: id, type, icon, title, content, usage, code, residuePercent. The !!
     * throws if the parcel holds a null id.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readInt(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeInt(type)
        writeString(icon)
        writeString(title)
        writeString(content)
        writeString(usage)
        writeString(code)
        writeInt(residuePercent)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Gift> = object : Parcelable.Creator<Gift> {
            override fun createFromParcel(source: Parcel): Gift = Gift(source)
            override fun newArray(size: Int): Array<Gift?> = arrayOfNulls(size)
        }
    }
}
