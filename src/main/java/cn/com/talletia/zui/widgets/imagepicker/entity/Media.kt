package cn.com.talletia.zui.widgets.imagepicker.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * One image or video of the device. mediaType is MediaStore's: 1 image, 3 video. An empty path
 * marks the camera tile of the grid. Two media are the same file when their paths are equal.
 */
class Media(
    var path: String,
    var name: String,
    var time: Long,
    var mediaType: Int,
    var size: Long,
    var id: Int,
    var parentDir: String
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "", parcel.readString() ?: "", parcel.readLong(), parcel.readInt(),
        parcel.readLong(), parcel.readInt(), parcel.readString() ?: ""
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
        dest.writeString(name)
        dest.writeLong(time)
        dest.writeInt(mediaType)
        dest.writeLong(size)
        dest.writeInt(id)
        dest.writeString(parentDir)
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean = other is Media && other.path == path

    override fun hashCode(): Int = path.hashCode()

    companion object CREATOR : Parcelable.Creator<Media> {
        override fun createFromParcel(parcel: Parcel): Media = Media(parcel)

        override fun newArray(size: Int): Array<Media?> = arrayOfNulls(size)
    }
}
