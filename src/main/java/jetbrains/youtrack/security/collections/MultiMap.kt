/*
 * Holds a fixed map from keys to value sets in three flat arrays: the sorted keys, every value
 * laid out key by key in sorted order, and each key's start offset. Lookups binary-search the
 * keys, then that key's run of values, and return read-only views over the shared value array.
 */
package jetbrains.youtrack.security.collections

import java.util.SortedSet

class MultiMap<K : Comparable<K>, V : Comparable<V>>(data: Map<K, Set<V>>) {
    private val keys: Array<K>
    private val firstValue: IntArray
    private val values: Array<V>

    init {
        // Sorting the keys and each value set is what makes both binary searches valid; e.g.
        // {b={2,1}, a={5}} becomes keys [a,b], values [5,1,2] and firstValue [0,1].
        val sortedData = data.mapValuesTo(sortedMapOf<K, SortedSet<V>>()) { it.value.toSortedSet() }
        keys = sortedData.keys.toTypedArray<Comparable<*>>() as Array<K>
        firstValue = IntArray(data.size)
        val valueArray = arrayOfNulls<Comparable<*>>(sortedData.values.sumOf { it.size })
        var index = 0
        sortedData.values.forEachIndexed { i, valueSet ->
            firstValue[i] = index
            valueSet.forEach { valueArray[index++] = it }
        }
        values = valueArray as Array<V>
    }

    fun isEmpty() = keys.isEmpty()

    operator fun get(key: K) : Set<V>? {
        val index = keys.binarySearch(key)
        return if (index >= 0) {
            val start = firstValue[index]
            // A run ends where the next key's run starts, or at the end of the array for the last
            // key; for b above this gives start 1 and end 3, and a key with an empty set gets
            // start equal to end and size 0.
            val end = if (index + 1 in 0..firstValue.lastIndex) firstValue[index + 1] else values.size
            object: AbstractSet<V>() {
                override val size: Int
                    get() = end - start

                override fun contains(element: V): Boolean {
                    return values.binarySearch(element, start, end) >= 0
                }

                override fun iterator(): Iterator<V> = values.asList().subList(start, end).iterator()
            }
        } else {
            null
        }
    }

    val keySet: Set<K>
        get() {
            return object : AbstractSet<K>() {
                override val size: Int
                    get() = keys.size

                override fun contains(element: K): Boolean {
                    return keys.binarySearch(element) >= 0
                }

                override fun iterator(): Iterator<K> {
                    return keys.iterator()
                }
            }
        }
}
