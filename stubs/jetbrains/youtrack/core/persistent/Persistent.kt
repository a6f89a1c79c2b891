// Stand-in for the host's organizations, the all-users group, flush listeners per entity type and transaction caches.
package jetbrains.youtrack.core.persistent

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import java.lang.reflect.ParameterizedType
import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import kotlinx.dnq.util.entityTypeOf
import kotlinx.dnq.xdLinks
import kotlinx.dnq.xdProp

class XdOrganization(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdOrganization>("Organization", ::XdOrganization)

    var name by xdProp("")
    val projects by xdLinks(XdProject, "organization")
}

/** The group every user belongs to without being listed in it; made on first use. */
val xdAllUsersGroup: XdUserGroup
    get() = XdUserGroup.all().asSequence().firstOrNull { it.allUsersGroup } ?: XdUserGroup.new {
        name = "All Users"
        allUsersGroup = true
    }

/** Called by the store, during each flush, for the added and updated entities of type T. */
abstract class SelfRegisteredXdListener<T : XdEntity> {
    open fun addedSync(added: T) {}

    open fun updatedSync(old: T, current: T) {}

    @Suppress("UNCHECKED_CAST")
    fun registerWith(store: TransientEntityStoreImpl) {
        val type = entityTypeOf((javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<T>)
        store.addSyncListener(type.entityType) { change, entity ->
            val xd = entity.toXd<T>()
            // This stub passes the same entity as both old and current, so old reads the values
            // after the flush rather than the values from before the change.
            if (change == EntityChangeType.ADD) addedSync(xd) else updatedSync(xd, xd)
        }
    }
}

val persistentEntityStore: PersistentEntityStoreImpl get() = transientEntityStore.persistentStore

@Suppress("UNCHECKED_CAST")
fun <T> PersistentStoreTransaction.getCachedValue(key: () -> Any, value: () -> T): T? =
    key().let { k -> if (cache.containsKey(k)) cache[k] as T? else value().also { cache[k] = it } }

@JvmName("getCachedValueOf")
fun <T> getCachedValue(txn: PersistentStoreTransaction, key: () -> Any, value: () -> T): T? = txn.getCachedValue(key, value)

fun <T> getCachedValue(key: Any, value: () -> T): T? = persistentEntityStore.currentTransaction.getCachedValue({ key }, value)

fun XdQuery<*>.toIdSet(): Set<EntityId> = entityIterable.mapTo(HashSet()) { it.id }
