package king

/** The result of extracting one link: [type] 1 for an overseas source, its items and its text. */
class ResourceResult(
    val type: Int = 0,
    val text: String? = null,
    val items: List<ResourceItem>? = null,
)

/** One work of a multi extraction, with its media. */
class ResourceGroupData(
    val title: String? = null,
    val url: String? = null,
    val mediaList: ArrayList<ResourceItem> = ArrayList(),
)

/** One page of a multi extraction; [cursor] asks for the next one while [isHasMore]. */
class ExtractEvent(
    val groupList: ArrayList<ResourceGroupData> = ArrayList(),
    @get:JvmName("isHasMore") val hasMore: Boolean = false,
    val cursor: String? = null,
)

/** Which works of a multi extraction are left out: those with no video or image (the grid shows no other). */
object ExtractFilters {
    fun isEmpty(group: ResourceGroupData): Boolean = group.mediaList.none { it.type == "video" || it.type == "image" }
}

/** A work of a multi extraction that [filters] leaves out (the screen's predicate number [id], 0). */
class ItemPredicate(@Suppress("unused") private val id: Int, private val filters: ExtractFilters) : java.util.function.Predicate<ResourceGroupData> {
    override fun test(group: ResourceGroupData) = filters.isEmpty(group)
}
