// Stand-in for the entity store's transaction: committed data plus this transaction's own pending changes.
package jetbrains.exodus.entitystore

import jetbrains.exodus.database.EntityChangeType

class PersistentStoreTransaction(val store: PersistentEntityStoreImpl) {
    class Change(val type: EntityChangeType, val id: EntityId, val properties: Set<String>, val links: Map<String, Set<EntityId>>)

    private val pending = LinkedHashMap<EntityId, PersistentEntityStoreImpl.Data?>()
    private val added = LinkedHashSet<EntityId>()
    private val changedProperties = HashMap<EntityId, MutableSet<String>>()
    private val changedLinks = HashMap<EntityId, MutableSet<String>>()

    /** Values memoized for the life of this transaction; a flush clears them. */
    val cache = HashMap<Any, Any?>()

    fun read(id: EntityId): PersistentEntityStoreImpl.Data? = if (pending.containsKey(id)) pending[id] else store.committed(id)

    private fun write(id: EntityId): PersistentEntityStoreImpl.Data =
        (pending[id] ?: store.committed(id)?.copy()?.also { pending[id] = it })
            ?: throw IllegalStateException("Entity $id is removed")

    fun create(type: String, localId: Long? = null): EntityId {
        val typeId = PersistentEntityStoreImpl.typeIdOf(type)
        val id = PersistentEntityId(typeId, store.localId(typeId, localId))
        pending[id] = PersistentEntityStoreImpl.Data()
        added += id
        return id
    }

    fun setProperty(id: EntityId, name: String, value: Any?) {
        if (read(id)?.props?.get(name) == value) return
        write(id).props[name] = value
        changedProperties.getOrPut(id) { HashSet() } += name
    }

    fun links(id: EntityId, name: String): List<EntityId> = read(id)?.links?.get(name)?.filter { read(it) != null } ?: emptyList()

    fun link(id: EntityId, name: String, target: EntityId, add: Boolean) {
        val present = read(id)?.links?.get(name)?.contains(target) == true
        if (present == add) return
        val targets = write(id).links.getOrPut(name) { LinkedHashSet() }
        if (add) targets += target else targets -= target
        changedLinks.getOrPut(id) { HashSet() } += name
    }

    /** Also drops every link from the entities this one links to back to it. */
    fun delete(id: EntityId) {
        val data = read(id) ?: return
        for (target in data.links.values.flatten().toSet()) {
            read(target)?.links?.filterValues { id in it }?.keys?.forEach { link(target, it, id, false) }
        }
        pending[id] = null
    }

    /** Ids of one type that this transaction sees, in local id order. */
    fun ids(type: String): List<EntityId> {
        val typeId = PersistentEntityStoreImpl.typeIdOf(type)
        val local = sortedSetOf<Long>()
        local += store.committedIds(typeId)
        for ((id, data) in pending) if (id.typeId == typeId) if (data == null) local -= id.localId else local += id.localId
        return local.map { PersistentEntityId(typeId, it) }
    }

    /** Applies the pending changes atomically, keeps the transaction open and returns the change set. */
    fun flush(): List<Change> {
        val changes = ArrayList<Change>()
        for ((id, data) in pending) {
            val type = when {
                id in added -> if (data == null) continue else EntityChangeType.ADD
                data == null -> EntityChangeType.REMOVE
                else -> EntityChangeType.UPDATE
            }
            val links = changedLinks[id].orEmpty().associateWith { data?.links?.get(it).orEmpty().toSet() }
            changes += Change(type, id, changedProperties[id].orEmpty().toSet(), links)
        }
        store.apply(pending)
        pending.clear(); added.clear(); changedProperties.clear(); changedLinks.clear(); cache.clear()
        return changes
    }

    /**
     * Drops the pending changes but leaves this transaction open and usable, unlike Xodus, where
     * abort ends the transaction.
     */
    fun abort() {
        pending.clear(); added.clear(); changedProperties.clear(); changedLinks.clear(); cache.clear()
    }

    companion object {
        private val bound = ThreadLocal<PersistentStoreTransaction?>()

        fun current(): PersistentStoreTransaction = bound.get() ?: throw IllegalStateException("No transaction on this thread")

        fun bind(txn: PersistentStoreTransaction?) = bound.set(txn)
    }
}
