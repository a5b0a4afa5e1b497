// Stands in for the host SDK: a gift pack (Personal/welfare, Personal/my_libao).
package com.valmelor.sdk.plugin.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class GiftBag(
    @SerializedName("id") val id: String = "",
    @SerializedName("type") val type: Int = 0,
    @SerializedName("icon") val icon: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("content") val content: String? = null,
    @SerializedName("usage") val usage: String? = null,
    @SerializedName("residue_percent") val residuePercent: Int = 0,
    @SerializedName("card_no") var code: String? = null
) : Parcelable {

    /** Already claimed: the pack carries the user's code. */
    fun got(): Boolean = !code.isNullOrEmpty()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeInt(type)
        dest.writeString(icon)
        dest.writeString(title)
        dest.writeString(content)
        dest.writeString(usage)
        dest.writeInt(residuePercent)
        dest.writeString(code)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<GiftBag> {
        override fun createFromParcel(p: Parcel) = GiftBag(
            p.readString()!!, p.readInt(), p.readString(), p.readString(), p.readString(),
            p.readString(), p.readInt(), p.readString()
        )

        override fun newArray(size: Int): Array<GiftBag?> = arrayOfNulls(size)
    }
}
