/*
 * Merges several iterators, each already in ascending order, into one ascending sequence without
 * duplicates. A priority queue holds one node per unfinished iterator, ordered by its current
 * head, and next takes the smallest head and advances every node that holds it.
 */
package jetbrains.youtrack.security.collections

import java.util.PriorityQueue

class UnionDistinctIterator<T : Comparable<T>>(orderedIterator: Sequence<Iterator<T>>)  : Iterator<T> {
    /**
     * The sequence is walked twice, here and in init, so it must be re-iterable; the capacity is
     * raised to at least 1 because PriorityQueue rejects 0.
     */
    private val iteratorsQueue =
        PriorityQueue(orderedIterator.count().coerceAtLeast(1), compareBy<Node<T>> { it.head })

    init {
        for (iterator in orderedIterator) {
            if (iterator.hasNext()) iteratorsQueue.add(Node(iterator.next(), iterator))
        }
    }

    override fun hasNext(): Boolean {
        return !iteratorsQueue.isEmpty()
    }

    override fun next(): T {
        // element() throws NoSuchElementException once every iterator is exhausted.
        val next = iteratorsQueue.element().head
        // E.g. for [1,2,2,3] and [2,4] after 1 is returned, both heads are 2: the first skips its
        // second 2 to reach 3, the second moves to 4, and 2 is returned once.
        while (iteratorsQueue.peek()?.head == next) {
            var hasMore: Boolean
            iteratorsQueue.remove().let {
                do {
                    hasMore = it.shift()
                } while (hasMore && it.head == next)
                if(hasMore) {
                    iteratorsQueue.add(it)
                }
            }
        }
        return next
    }

    internal class Node<T>(var head: T, val orderedIterator: Iterator<T>) {
        fun shift(): Boolean {
            return if (orderedIterator.hasNext()) {
                head = orderedIterator.next()
                true
            } else {
                false
            }
        }
    }
}
