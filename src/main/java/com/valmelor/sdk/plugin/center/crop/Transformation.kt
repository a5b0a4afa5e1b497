/*
 * Carries a crop rectangle together with the image size it was measured against, and rescales that
 * rectangle for another image size. It is Parcelable, and the size is written before the crop, the
 * same order the Parcel constructor reads them back.
 */
package com.valmelor.sdk.plugin.center.crop

import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable

class Transformation(
    var size: SizeF = SizeF(),
    var crop: RectF = RectF()
) : Parcelable {
    val isEmpty: Boolean
        get() = crop.isEmpty
    /**
     * Only widths are compared, so one ratio scales both axes. For example, if size is 1000 wide
     * and the given size is 500 wide, the ratio is 2, and a crop left of 10 becomes 20.
     */
    fun forSize(size: SizeF): RectF { //根据指定的图片尺寸得到裁剪区域
        val exactSize = this.size
        val ratio = exactSize.width / size.width
        return RectF(
            crop.left * ratio, crop.top * ratio, crop.right * ratio, crop.bottom * ratio
        )
    }

    /**
     * The `!!` makes reading fail with an exception if either value comes back null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(SizeF::class.java.classLoader)!!,
        parcel.readParcelable(RectF::class.java.classLoader)!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(size, flags)
        parcel.writeParcelable(crop, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Transformation> {
        override fun createFromParcel(parcel: Parcel): Transformation {
            return Transformation(parcel)
        }

        override fun newArray(size: Int): Array<Transformation?> {
            return arrayOfNulls(size)
        }
    }
}
