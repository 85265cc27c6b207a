package king

object CollectionUtils {
    /** The last index of [list]; -1 when it is empty. */
    @JvmStatic
    fun lastIndex(list: List<*>): Int = list.size - 1
}
