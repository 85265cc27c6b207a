/*
 * Orders segment states by ascending index.
 */
package expo.modules.backgrounddownloader

private class SegmentIndexComparator : Comparator<SegmentState> {
    override fun compare(o1: SegmentState, o2: SegmentState) = o1.index.compareTo(o2.index)
}
