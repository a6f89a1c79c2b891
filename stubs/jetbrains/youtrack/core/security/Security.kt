// Stand-in for the host's security contract, permissions, default roles and the beans it hands out.
package jetbrains.youtrack.core.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.cache.PermissionCache
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery

/** Each permission has a fixed id; a global one is never tied to a project. */
enum class Permission(val id: Long, val key: String, val isGlobal: Boolean = false) {
    READ_ISSUE(1, "read-issue"),
    CREATE_ISSUE(2, "create-issue"),
    UPDATE_ISSUE(3, "update-issue"),
    PRIVATE_READ_ISSUE(4, "private-read-issue"),
    PRIVATE_UPDATE_ISSUE(5, "private-update-issue"),
    UPDATE_PROFILE(6, "update-profile", true)
}

enum class DefaultRole(val roleName: String, val description: String, val permissions: List<Permission>) {
    OBSERVER("Observer", "Reads issues", listOf(Permission.READ_ISSUE)),
    SYSTEM_ADMIN("System Admin", "Holds every permission", Permission.values().toList())
}

enum class IssueFieldAccess { PRIVATE, PUBLIC }

enum class Operation { READ, UPDATE }

interface Security {
    /** How custom fields are asked for: readable or writable, ordered by ordinal or not, removed ones kept or not. */
    enum class CustomFieldsAccess(val sorted: Boolean, val read: Boolean, val removed: Boolean) {
        SORTED_READ(true, true, false),
        UNSORTED_READ(false, true, false),
        SORTED_WRITE(true, false, false),
        UNSORTED_WRITE(false, false, false),
        UNSORTED_READ_WITH_REMOVED(false, true, true)
    }

    fun isAccessible(entity: XdEntity, operation: Operation, user: XdUser): Boolean
    fun addUserToUserGroup(user: XdUser, userGroup: XdUserGroup)
    fun removeUserFromUserGroup(user: XdUser, userGroup: XdUserGroup)
    fun hasAnyGroup(user: XdUser, groups: XdQuery<XdUserGroup>): Boolean
    fun hasAnyGroup(user: XdUser, groups: Iterable<Entity>): Boolean
    fun getProjects(user: XdUser, permission: Permission, includeArchived: Boolean): Set<XdProject>
    fun getProjectsUnordered(user: XdUser, permission: Permission, includeArchived: Boolean): Set<XdProject>
    fun getOrganizationsUnordered(user: XdUser, permission: Permission): Iterable<XdOrganization>
    fun hasPermission(user: XdUser, permission: Permission): Boolean
    fun hasPermission(user: XdUser, permission: Permission, project: XdProject): Boolean
    fun hasPermissionInGlobalProject(user: XdUser, permission: Permission): Boolean
    fun hasRole(user: XdUser, role: XdRole): Boolean
    fun hasRole(user: XdUser, project: XdProject, role: XdRole): Boolean
    fun getImplementationName(localized: Boolean): String
}

val security: Security get() = ServiceLocator.getBean("security") as Security

val permissionCache: PermissionCache get() = ServiceLocator.getBean("permissionCache") as PermissionCache

/** Set by the REST layer for the request it serves. */
val signedInUser = ThreadLocal<XdUser?>()

val loggedInUser: XdUser get() = signedInUser.get() ?: throw IllegalStateException("No user is signed in")
