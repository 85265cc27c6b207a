package king

import android.os.Parcel
import android.os.Parcelable
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders

/** The page that an extracted item was found on. */
class ResourceDetail(@JvmField val url: String? = null)

/** The work (a page of a profile or collection) that an item of a multi extraction belongs to. */
class ResourceGroup(@JvmField val title: String?, @JvmField val url: String?)

/**
 * One extracted media item, as the app server sends it: [type] "video", "image" or "audio", its
 * [url], a [cover] image, the HTTP [headers] that its host asks for and the source page.
 */
class ResourceItem(
    val type: String? = null,
    val url: String? = null,
    @JvmField val cover: String? = null,
    val headers: Map<String, String>? = null,
    @JvmField var detail: ResourceDetail? = null,
    @JvmField var group: ResourceGroup? = null,
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
        dest.writeString(url)
        dest.writeString(cover)
        dest.writeMap(headers)
        dest.writeString(detail?.url)
        dest.writeString(group?.title)
        dest.writeString(group?.url)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ResourceItem> {
        override fun createFromParcel(source: Parcel): ResourceItem {
            val type = source.readString()
            val url = source.readString()
            val cover = source.readString()
            val headers = HashMap<String, String>()
            @Suppress("DEPRECATION")
            source.readMap(headers, ResourceItem::class.java.classLoader)
            val detail = ResourceDetail(source.readString())
            val group = ResourceGroup(source.readString(), source.readString())
            return ResourceItem(type, url, cover, headers, detail, group)
        }

        override fun newArray(size: Int) = arrayOfNulls<ResourceItem>(size)
    }
}

object ResourceItemCompanion {
    /** The image to show for [item] (its cover for a video), as a Glide model with the item's headers. */
    @JvmStatic
    fun toUrl(item: ResourceItem): Any? {
        val url = (if (item.type == "image") item.url else item.cover ?: item.url) ?: return null
        val headers = LazyHeaders.Builder()
        item.headers?.forEach { (name, value) -> headers.addHeader(name, value) }
        return GlideUrl(url, headers.build())
    }
}
