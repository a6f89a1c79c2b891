// Stand-in for the store library's own hash collections, backed by the JDK's.
package jetbrains.exodus.core.dataStructures.hash

open class HashMap<K, V>(initialCapacity: Int = 16) : java.util.HashMap<K, V>(initialCapacity)

open class HashSet<E> : java.util.HashSet<E> {
    constructor() : super()
    constructor(elements: Collection<E>) : super(elements)
}
