/*
 * Keeps each key in at most one of two maps: a write drops any read entry for that key, and a read
 * is ignored once the key has a write entry. readMap is built over both maps, while writeMap shows
 * the write map only.
 */
package jetbrains.youtrack.security.collections

import jetbrains.exodus.core.dataStructures.hash.HashMap

class RwPermissionMap<K, V> {

    private val readOnly: MutableMap<K, V> = HashMap()
    private val writeOnly: MutableMap<K, V> = HashMap()
    val writeMap: Map<K, V> = writeOnly
    val readMap: Map<K, V> = union(writeOnly, readOnly)

    fun putRead(key: K, value: V) {
        if(!writeOnly.containsKey(key)) {
            readOnly[key] = value
        }
    }

    fun putWrite(key: K, value: V) {
        writeOnly[key] = value
        readOnly.remove(key)
    }

    private fun union(first: Map<K, V>, second: Map<K, V>): Map<K, V> {
        return MapView(first, second)
    }
}
