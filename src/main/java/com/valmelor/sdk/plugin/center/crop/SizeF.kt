package com.valmelor.sdk.plugin.center.crop

import android.os.Parcel
import android.os.Parcelable

/**
 * A width and height in floats that can travel in a Parcel (android.util.SizeF cannot).
 */
class SizeF(val width: Float = 0f, val height: Float = 0f) : Parcelable {

    constructor(parcel: Parcel) : this(parcel.readFloat(), parcel.readFloat())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeFloat(width)
        parcel.writeFloat(height)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<SizeF> {
        override fun createFromParcel(parcel: Parcel): SizeF = SizeF(parcel)

        override fun newArray(size: Int): Array<SizeF?> = arrayOfNulls(size)
    }
}
