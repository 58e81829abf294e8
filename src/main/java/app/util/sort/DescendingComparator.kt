/*
 * Reverse natural-order comparator that compares b to a; reversed() returns the shared
 * AscendingComparator.
 */
package app.util.sort

internal object DescendingComparator : Comparator<Comparable<Any>> {
    override fun compare(a: Comparable<Any>, b: Comparable<Any>): Int {
        return b.compareTo(a)
    }

    override fun reversed(): Comparator<Comparable<Any>> {
        return AscendingComparator
    }
}
