/*
 * Presents two sets as one read-only set without copying them: a membership check looks in either
 * set, and iteration and streams give all of the first set's elements and then all of the
 * second's.
 */
package jetbrains.youtrack.security.collections

import java.util.stream.Stream

internal class SetView<E>(val set1: Set<E>, val set2: Set<E>) : AbstractSet<E>() {
    /**
     * The size is the sum of both sizes, so it is exact only when the sets share no element, which
     * RwPermissionSet ensures.
     */
    override val size: Int
        get() = set1.size + set2.size

    override fun contains(element: E): Boolean {
        return set1.contains(element) || set2.contains(element)
    }

    override fun iterator(): Iterator<E> {
        return object : AbstractIterator<E>() {
            val itr1: Iterator<E> = set1.iterator()
            val itr2: Iterator<E> = set2.iterator()
            override fun computeNext() {
                if (itr1.hasNext()) {
                    setNext(itr1.next())
                } else if (itr2.hasNext()) {
                    setNext(itr2.next())
                } else {
                    done()
                }
            }
        }
    }

    override fun stream(): Stream<E> {
        return Stream.concat(set1.stream(), set2.stream())
    }

    override fun parallelStream(): Stream<E> {
        return stream().parallel()
    }
}
