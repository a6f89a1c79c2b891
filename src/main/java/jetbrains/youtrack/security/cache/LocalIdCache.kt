/*
 * Turns a numeric local id into a project, organization, user group or assigned-role wrapper, or
 * null when no such entity exists. Each public getter pairs its type id from the query engine with
 * the id. The private path checks that pair against the persistent store within the current
 * transaction, then wraps it in this thread's transient session. A current transaction and thread
 * session must therefore exist before any getter is called.
 */
package jetbrains.youtrack.security.cache

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import com.jetbrains.teamsys.dnq.database.getCurrentTransactionOrThrow
import com.jetbrains.teamsys.dnq.database.getThreadSessionOrThrow
import jetbrains.charisma.persistent.queries.YouTrackTransientQueryEngine
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentEntity
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@LocalScoped
@Component(value = "localIdCache")
open class LocalIdCache {
    @Autowired
    lateinit var store : TransientEntityStoreImpl
    @Autowired
    lateinit var queryEngine : YouTrackTransientQueryEngine

    /**
     * The type id comes from the query engine at call time rather than a fixed constant.
     */
    fun getProject(id : Long) : XdProject? = getEntityById(queryEngine.getProjectType(), id)
    fun getOrganization(id : Long) : XdOrganization? = getEntityById(queryEngine.getOrganizationType(), id)
    fun getUserGroup(id : Long) : XdUserGroup? = getEntityById(queryEngine.getUserGroupType(), id)
    fun getUserRole(id : Long) : XdAssignedRole? = getEntityById(queryEngine.getUserRoleType(), id)

    /**
     * Each getter chooses the type id, and that type id decides which wrapper type the cast to T
     * receives.
     */
    private fun <T : XdEntity> getEntityById(entityType: Int, id : Long) =
            PersistentEntityId(entityType, id).
                    toTransientEntity(store)?.
                    toXd() as T?

    private fun EntityId.toTransientEntity(transientStore : TransientEntityStore) : TransientEntity? {
        val persistentStore = transientStore.persistentStore as PersistentEntityStoreImpl
        // A last version of -1 means the store has no record for this id within the current
        // transaction.
        if (persistentStore.getLastVersion(persistentStore.getCurrentTransactionOrThrow(), this) == -1) {
            // entity does not exist, return null
            return null
        }
        // Rebuilds a PersistentEntityId from the type and local id, so any EntityId implementation
        // can be passed in.
        val persistentEntity = PersistentEntity(persistentStore, PersistentEntityId(this.getTypeId(), this.getLocalId()))
        return transientStore.getThreadSessionOrThrow().newEntity(persistentEntity)
    }
}

/**
 * The name must match the Component value above.
 */
fun getLocalIdCache() : LocalIdCache = ServiceLocator.getBean("localIdCache") as LocalIdCache
