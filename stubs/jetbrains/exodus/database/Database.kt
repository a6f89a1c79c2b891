// Stand-in for the data layer's store, session, change set and listener types.
package jetbrains.exodus.database

import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentEntity
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl

enum class EntityChangeType { ADD, UPDATE, REMOVE }

/**
 * Here TransientEntity is a class equal by id alone, while in the Xodus DNQ library it is an
 * interface that the session's own entity class implements.
 */
class TransientEntity(override val id: EntityId) : Entity {
    override fun equals(other: Any?) = other is Entity && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = id.toString()
}

/** One entity's change in a flush, with the names of its changed properties and links. */
class TransientEntityChange(
    val changeType: EntityChangeType,
    val transientEntity: TransientEntity,
    val changedProperties: Set<String>?,
    val changedLinksDetailed: Map<String, Set<EntityId>>?
)

interface TransientStoreSession {
    fun newEntity(entity: PersistentEntity): TransientEntity
    fun flush()
}

interface TransientStoreSessionListener {
    fun flushed(session: TransientStoreSession, changedEntities: MutableSet<TransientEntityChange>)
    fun beforeFlushBeforeConstraints(session: TransientStoreSession, changedEntities: MutableSet<TransientEntityChange>) {}
    fun afterConstraintsFail(session: TransientStoreSession, exceptions: Set<DataIntegrityViolationException>) {}
}

interface TransientEntityStore {
    val persistentStore: PersistentEntityStoreImpl
    fun addListener(listener: TransientStoreSessionListener)
}
