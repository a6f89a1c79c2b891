/*
 * Presents a sequence of sets as one set, merging them through UnionDistinctIterator into an
 * insertion-ordered copy that answers every query.
 */
package jetbrains.youtrack.security.collections

import java.util.LinkedHashSet

class UnionSet<E : Comparable<E>>(val sets: Sequence<Set<E>>) : AbstractSet<E>() {
    private val set: LinkedHashSet<E> by lazy(LazyThreadSafetyMode.PUBLICATION) {
        linkedSetOf<E>().also {
            val iterator = UnionDistinctIterator(sets.map { it.iterator() })
            while (iterator.hasNext()) {
                it.add(iterator.next())
            }
        }
    }

    /**
     * Initialised at construction, so reading set here builds the merged copy immediately.
     */
    override val size: Int = set.size

    override fun contains(element: E): Boolean = set.contains(element)

    override fun isEmpty(): Boolean = set.isEmpty()

    override fun iterator(): Iterator<E> = set.iterator()
}
