/*
 * Groups RwPermissionMap instances by an outer key and creates one on the first put for that key.
 */
package jetbrains.youtrack.security.collections

import jetbrains.exodus.core.dataStructures.hash.HashMap

class RwPermissionMapOfMaps<K, V, T> {

    private val store: MutableMap<K, RwPermissionMap<V, T>> = HashMap()

    fun putReadValue(key: K, value: V, valueMapping: T) {
        val map = store.getOrPut(key) { RwPermissionMap() }
        map.putRead(value, valueMapping)
    }

    fun putWriteValue(key: K, value: V, valueMapping: T) {
        val map = store.getOrPut(key) { RwPermissionMap() }
        map.putWrite(value, valueMapping)
    }

    /**
     * An unknown key returns an empty map without adding an entry, so lookups never grow the
     * store.
     */
    fun getReadMap(key: K): Map<V, T> {
        return store[key]?.readMap ?: emptyMap()
    }

    fun getWriteMap(key: K): Map<V, T> {
        return store[key]?.writeMap ?: emptyMap()
    }
}
