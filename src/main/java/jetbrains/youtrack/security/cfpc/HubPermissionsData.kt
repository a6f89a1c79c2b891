package jetbrains.youtrack.security.cfpc

import java.util.Locale

import jetbrains.exodus.core.dataStructures.hash.HashMap
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.cache.Handler
import jetbrains.youtrack.security.HubSecurity
import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * @param snapshot used to calculate the project custom fields
 */
internal class HubPermissionsData (
    /**
     * a User which permissions are stored in this entity
     */
    private val userEntityId: EntityId,
    private val handler: Handler,
    snapshot: ProjectCustomFieldsSnapshot
) : BasePermissionsData() {

    private val permissionsToProjects: HashMap<Permission, Set<XdProject>> = HashMap()

    init {
        // This runs after the map above has been created, because Kotlin initializes properties
        // and init blocks in declaration order.
        calculateProjectCustomFields(snapshot)
    }

    /**
     * Projects are loaded lazily, once for each permission, and then reused for the life of this
     * object. The map is guarded by its own lock, since threads share this object.
     */
    override fun getProjectsForPermission(permission: Permission): Set<XdProject> = synchronized(permissionsToProjects) {
        permissionsToProjects.getOrPut(permission) {
            // bean name is the simple class name with a lower-case first letter
            val name = HubSecurity::class.java.simpleName
            (ServiceLocator.getBean(name.take(1).lowercase(Locale.ROOT) + name.drop(1)) as HubSecurity)
                .getProjects(handler, permission, false).toHashSet()
        }
    }

    override fun isInAnyGroup(groups: Collection<XdUserGroup>, snapshot: ProjectCustomFieldsSnapshot): Boolean =
        groups.isEmpty() || groups.any { snapshot.groupToUsers[it]?.contains(userEntityId) == true }
}
