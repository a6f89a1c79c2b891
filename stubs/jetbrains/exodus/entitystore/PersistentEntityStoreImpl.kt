// Stand-in for the entity store: thread-safe, in memory, no files. Entity type ids are shared by every store.
package jetbrains.exodus.entitystore

import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

class PersistentEntityStoreImpl {
    /** Committed data is never changed in place: a transaction copies what it writes. */
    class Data(val props: HashMap<String, Any?> = HashMap(), val links: HashMap<String, LinkedHashSet<EntityId>> = HashMap()) {
        fun copy() = Data(HashMap(props), links.mapValuesTo(HashMap()) { LinkedHashSet(it.value) })
    }

    private val lock = ReentrantReadWriteLock()
    private val entities = HashMap<Int, TreeMap<Long, Data>>()
    private val versions = HashMap<EntityId, Int>()
    private val localIds = ConcurrentHashMap<Int, AtomicLong>()

    fun beginTransaction() = PersistentStoreTransaction(this)

    val currentTransaction: PersistentStoreTransaction
        get() = PersistentStoreTransaction.current().takeIf { it.store === this } ?: throw IllegalStateException("No transaction of this store")

    /** -1 when no committed or pending entity has this id. */
    fun getLastVersion(txn: PersistentStoreTransaction, id: EntityId): Int =
        if (txn.read(id) == null) -1 else lock.read { versions[id] ?: 0 }

    internal fun committed(id: EntityId): Data? = lock.read { entities[id.typeId]?.get(id.localId) }

    internal fun committedIds(typeId: Int): List<Long> = lock.read { entities[typeId]?.keys?.toList() ?: emptyList() }

    /** The next free local id of the type, or the fixed one given, which later ids then pass. */
    internal fun localId(typeId: Int, fixed: Long?): Long {
        val counter = localIds.getOrPut(typeId) { AtomicLong() }
        return if (fixed == null) counter.getAndIncrement() else fixed.also { f -> counter.updateAndGet { maxOf(it, f + 1) } }
    }

    /** Applies a transaction's pending data at once: a null value removes the entity. */
    internal fun apply(pending: Map<EntityId, Data?>) = lock.write {
        for ((id, data) in pending) {
            val ofType = entities.getOrPut(id.typeId) { TreeMap() }
            if (data == null) {
                ofType.remove(id.localId)
                versions.remove(id)
            } else {
                ofType[id.localId] = data
                versions[id] = (versions[id] ?: -1) + 1
            }
        }
    }

    companion object {
        private val typeIds = ConcurrentHashMap<String, Int>()
        private val typeNames = ConcurrentHashMap<Int, String>()

        @Synchronized
        fun typeIdOf(type: String): Int = typeIds.getOrPut(type) { typeIds.size.also { typeNames[it] = type } }

        fun typeName(typeId: Int): String = typeNames[typeId] ?: throw IllegalArgumentException("Unknown entity type $typeId")
    }
}
