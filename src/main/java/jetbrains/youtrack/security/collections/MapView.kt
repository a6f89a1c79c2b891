package jetbrains.youtrack.security.collections

/**
 * The map counterpart of SetView. Callers must pass maps with disjoint keys. Size is a plain sum
 * and entries are those of map1, then those of map2.
 */
internal class MapView<K, V>(val map1: Map<K, V>, val map2: Map<K, V>) : AbstractMap<K, V>() {
    override val entries: Set<Map.Entry<K, V>>
        get() = SetView(map1.entries, map2.entries)

    override val size: Int
        get() = map1.size + map2.size

    override fun containsKey(key: K): Boolean = map1.containsKey(key) || map2.containsKey(key)

    override fun get(key: K): V? = map1[key] ?: map2[key]
}
