package king

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/**
 * A local image or video that the user picked (the picker's content Uri, or a file Uri), handed to
 * the tool screens in the extra COMMON_LOCAL_MEDIA_EXTRA.
 */
class LocalMedia(@JvmField val uri: Uri, @JvmField val name: String, @JvmField val mediaType: String) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(uri, flags)
        dest.writeString(name)
        dest.writeString(mediaType)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<LocalMedia> {
        override fun createFromParcel(source: Parcel) =
            LocalMedia(source.readParcelable(Uri::class.java.classLoader)!!, source.readString()!!, source.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<LocalMedia>(size)
    }
}
