// Stand-in for the host's query engine: the store's type ids of the entity types the module looks up.
package jetbrains.charisma.persistent.queries

import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdUserGroup

open class YouTrackTransientQueryEngine {
    fun getProjectType() = PersistentEntityStoreImpl.typeIdOf(XdProject.entityType)
    fun getOrganizationType() = PersistentEntityStoreImpl.typeIdOf(XdOrganization.entityType)
    fun getUserGroupType() = PersistentEntityStoreImpl.typeIdOf(XdUserGroup.entityType)
    fun getUserRoleType() = PersistentEntityStoreImpl.typeIdOf(XdAssignedRole.entityType)
}
