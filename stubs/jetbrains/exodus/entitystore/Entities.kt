// Stand-in for the entity store's entities: ids, entity handles and lazily evaluated entity iterables.
package jetbrains.exodus.entitystore

data class PersistentEntityId(private val typeId: Int, private val localId: Long) : EntityId {
    override fun getTypeId() = typeId
    override fun getLocalId() = localId
    override fun toString() = "$typeId-$localId"

    companion object {
        /** Parses the "typeId-localId" form that toString gives. */
        fun parse(id: String) = id.split('-').let { PersistentEntityId(it[0].toInt(), it[1].toLong()) }
    }
}

/**
 * An entity seen through the transaction bound to the current thread: every read and write goes to
 * that transaction, so a handle stays valid across transactions. Equality is by id.
 */
interface Entity {
    val id: EntityId
    val type: String get() = PersistentEntityStoreImpl.typeName(id.typeId)
    val isRemoved: Boolean get() = PersistentStoreTransaction.current().read(id) == null

    fun getProperty(name: String): Any? = PersistentStoreTransaction.current().read(id)?.props?.get(name)
    fun setProperty(name: String, value: Any?) = PersistentStoreTransaction.current().setProperty(id, name, value)
    fun getLinks(name: String): List<EntityId> = PersistentStoreTransaction.current().links(id, name)
    fun addLink(name: String, target: EntityId) = PersistentStoreTransaction.current().link(id, name, target, true)
    fun removeLink(name: String, target: EntityId) = PersistentStoreTransaction.current().link(id, name, target, false)
    fun delete() = PersistentStoreTransaction.current().delete(id)
}

class PersistentEntity(val store: PersistentEntityStoreImpl, override val id: PersistentEntityId) : Entity {
    override fun equals(other: Any?) = other is Entity && other.id == id
    override fun hashCode() = id.hashCode()
}

/** Re-evaluated on every iteration, so it always reflects the current transaction. */
fun interface EntityIterable : Iterable<Entity>
