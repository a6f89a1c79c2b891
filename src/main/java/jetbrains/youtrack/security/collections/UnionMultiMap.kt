/*
 * Merges an own map of id sets with the layers of inherited maps, answering each key lookup with a
 * union of that key's sets across layers, built lazily and cached per key.
 */
package jetbrains.youtrack.security.collections

import java.util.concurrent.ConcurrentHashMap

class UnionMultiMap(inherited: Sequence<UnionMultiMap>, data: Map<Long, Set<Long>>) :
    Iterable<Pair<Long, Set<Long>>> {
    /**
     * Inherited layers come first, already flattened, and empty layers are dropped, so orEmpty can
     * judge emptiness by list size alone.
     */
    private val dataWithInherited: List<MultiMap<Long, Long>> = (inherited.flatMap { it.dataWithInherited.asSequence() } + sequenceOf(MultiMap(data)))
        .filterNot { it.isEmpty() }.toList()

    private val lazyMap = ConcurrentHashMap<Long, UnionSet<Long>>()

    val keys by lazy(LazyThreadSafetyMode.PUBLICATION) { UnionSet(dataWithInherited.asSequence().map { it.keySet }) }

    operator fun get(key: Long): Set<Long> = lazyMap.getOrPut(key) {
        UnionSet(dataWithInherited.asSequence().mapNotNull { it[key] })
    }

    override fun iterator(): Iterator<Pair<Long, Set<Long>>> =
        keys.map { key -> key to get(key) }.iterator()

    fun orEmpty() = if (dataWithInherited.isNotEmpty()) this else EMPTY

    companion object {
        val EMPTY = UnionMultiMap(emptySequence(), emptyMap())
    }
}
