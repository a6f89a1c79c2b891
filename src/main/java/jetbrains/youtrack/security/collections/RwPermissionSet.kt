/*
 * Tracks read and write permissions as two disjoint sets: adding a write removes the value from
 * the read set, and a read is skipped for a value that is already writable.
 */
package jetbrains.youtrack.security.collections

import jetbrains.exodus.core.dataStructures.decorators.HashSetDecorator
import jetbrains.exodus.core.dataStructures.hash.HashSet

class RwPermissionSet<V> {

    private val readOnly: MutableSet<V> = HashSet()
    private val writeOnly: MutableSet<V> = HashSetDecorator()
    val writeSet: Set<V> = writeOnly
    /**
     * Every writable value also counts as readable here, and the disjoint sets keep this view's
     * size exact.
     */
    val readSet: Set<V> = SetView(writeOnly, readOnly)

    fun addRead(value: V) {
        if(!writeOnly.contains(value)) {
            readOnly.add(value)
        }
    }

    fun addWrite(value: V) {
        writeOnly.add(value)
        readOnly.remove(value)
    }
}
