/*
 * Groups RwPermissionSet instances by an outer key and creates one on the first put for that key;
 * looking up an unknown key returns an empty set and leaves the store unchanged.
 */
package jetbrains.youtrack.security.collections

import jetbrains.exodus.core.dataStructures.hash.HashMap

class RwPermissionMapOfSets<K, V> {

    private val store: MutableMap<K, RwPermissionSet<V>> = HashMap()

    fun putReadValue(key: K, value: V) {
        val set = store.getOrPut(key) { RwPermissionSet() }
        set.addRead(value)
    }

    fun putWriteValue(key: K, value: V) {
        val set = store.getOrPut(key) { RwPermissionSet() }
        set.addWrite(value)
    }

    fun getReadSet(key: K): Set<V> {
        return store[key]?.readSet ?: emptySet()
    }

    fun getWriteSet(key: K): Set<V> {
        return store[key]?.writeSet ?: emptySet()
    }
}
