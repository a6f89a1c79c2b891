// Stand-in for the data layer's entity classes, entity types and property and link delegates.
package kotlinx.dnq

import java.util.concurrent.ConcurrentHashMap
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Wraps an entity; equal when the entity ids are. */
abstract class XdEntity(val entity: Entity) {
    val entityId: EntityId get() = entity.id
    val xdId: String get() = entity.id.toString()
    val isRemoved: Boolean get() = entity.isRemoved

    fun delete() = entity.delete()

    override fun equals(other: Any?) = other is XdEntity && other.entityId == entityId
    override fun hashCode() = entityId.hashCode()
    override fun toString() = "${javaClass.simpleName}($xdId)"
}

/**
 * The type of the entities named entityType, usually an entity class's companion. Types made with a
 * factory are registered, so that any entity of that type is wrapped in its class.
 */
open class XdEntityType<T : XdEntity>(val entityType: String, private val factory: ((Entity) -> T)? = null) {
    init {
        if (factory != null) registry[entityType] = this
    }

    open fun wrap(entity: Entity): T = factory?.invoke(entity) ?: throw IllegalStateException("$entityType is abstract")

    fun all(): XdQuery<T> =
        XdQuery(this, EntityIterable { PersistentStoreTransaction.current().ids(entityType).map(::TransientEntity).iterator() })

    fun new(init: T.() -> Unit = {}): T = wrap(TransientEntity(PersistentStoreTransaction.current().create(entityType))).apply(init)

    /** A fixed-id entity of an enumeration type; the host creates it when it opens the store. */
    protected fun enumEntry(localId: Long): T = wrap(TransientEntity(jetbrains.exodus.entitystore.PersistentEntityId(
        jetbrains.exodus.entitystore.PersistentEntityStoreImpl.typeIdOf(entityType), localId)))

    companion object {
        val registry = ConcurrentHashMap<String, XdEntityType<*>>()
    }
}

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> Entity.toXd(): T =
    (XdEntityType.registry[type] ?: throw IllegalStateException("No entity class for $type")).wrap(this) as T

class XdPropertyDelegate<T>(private val default: T) : ReadWriteProperty<XdEntity, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): T =
        (thisRef.entity.getProperty(property.name) ?: default) as T

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) =
        thisRef.entity.setProperty(property.name, value)
}

/** A link to one entity; with an opposite, the target's opposite link is kept in step. */
class XdLinkDelegate<T : XdEntity?>(private val opposite: String?, private val default: (() -> T)?, private val required: Boolean) : ReadWriteProperty<XdEntity, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): T {
        val target = thisRef.entity.getLinks(property.name).firstOrNull()
        return if (target != null) TransientEntity(target).toXd<XdEntity>() as T
        else if (default != null) default()
        else if (!required) null as T
        else throw IllegalStateException("${property.name} of ${thisRef.xdId} is not set")
    }

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) {
        for (old in thisRef.entity.getLinks(property.name)) {
            thisRef.entity.removeLink(property.name, old)
            opposite?.let { TransientEntity(old).removeLink(it, thisRef.entityId) }
        }
        if (value != null) {
            thisRef.entity.addLink(property.name, value.entityId)
            opposite?.let { value.entity.addLink(it, thisRef.entityId) }
        }
    }
}

class XdLinksDelegate<T : XdEntity>(private val type: XdEntityType<T>, private val opposite: String?) {
    operator fun getValue(thisRef: XdEntity, property: KProperty<*>) = XdMutableQuery(type, thisRef.entity, property.name, opposite)
}

fun <T> xdProp(default: T) = XdPropertyDelegate(default)

fun <T : XdEntity> xdLink(opposite: String? = null, default: (() -> T)? = null) = XdLinkDelegate(opposite, default, true)

fun <T : XdEntity> xdLinkOrNull(opposite: String? = null) = XdLinkDelegate<T?>(opposite, null, false)

fun <T : XdEntity> xdLinks(type: XdEntityType<T>, opposite: String? = null) = XdLinksDelegate(type, opposite)
