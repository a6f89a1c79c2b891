/*
 * Wraps a HubSecurity delegate and memoizes its three collection-returning queries (ordered
 * projects, unordered projects and organizations) in concurrent maps. Every other check is
 * forwarded to the delegate unchanged. Each cached call builds a key from the user's permission
 * handle, looked up from the permissionCache bean, plus the call's arguments, and fills its map on
 * first use. Entries persist until invalidate() clears all three maps together. The project-scoped
 * hasPermission reuses the unordered project cache.
 */
package jetbrains.youtrack.security

import java.util.concurrent.ConcurrentHashMap

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.core.security.cache.Handler
import jetbrains.youtrack.security.cache.PermissionCacheImpl
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

/**
 * Caches the delegate's project and organization queries per user permission handle
 * until [invalidate] is called.
 */
@LocalScoped
@Service
class QueryCachingSecurityDecorator(
    @Autowired val delegate: HubSecurity
) : Security {

    /**
     * Data class equality covers all three fields, so getProjects(u, p, true) and getProjects(u,
     * p, false) occupy separate entries, and users whose handles compare equal share one entry.
     */
    private data class PermissionProjectKey(val handler: Handler, val permission: Permission, val includeArchived: Boolean)
    /**
     * Organization queries take no includeArchived flag, so their key holds only the handle and
     * the permission.
     */
    private data class PermissionKey(val handler: Handler, val permission: Permission)
    companion object : KLogging()

    /**
     * Resolves the bean on every call instead of keeping a reference; the cast throws
     * ClassCastException if the bean named permissionCache is not a PermissionCacheImpl.
     */
    private fun getKey(user: XdUser): Handler {
        return (ServiceLocator.getBean("permissionCache") as PermissionCacheImpl).getUserHandle(user)
    }

    /**
     * getProjects and getProjectsUnordered use separate maps even for equal keys, so filling one
     * never answers a call to the other.
     */
    private val projectsQueryCache: ConcurrentHashMap<PermissionProjectKey, Set<XdProject>> = ConcurrentHashMap()
    private val projectsUnorderedQueryCache: ConcurrentHashMap<PermissionProjectKey, Set<XdProject>> = ConcurrentHashMap()
    private val organizationsQueryCache: ConcurrentHashMap<PermissionKey, Iterable<XdOrganization>> = ConcurrentHashMap()

    override fun addUserToUserGroup(user: XdUser, userGroup: XdUserGroup) = delegate.addUserToUserGroup(user, userGroup)

    override fun getImplementationName(localized: Boolean) = delegate.getImplementationName(localized)

    override fun hasAnyGroup(user: XdUser, groups: Iterable<Entity>) = delegate.hasAnyGroup(user, groups)

    override fun hasAnyGroup(user: XdUser, groups: XdQuery<XdUserGroup>) = delegate.hasAnyGroup(user, groups)

    override fun hasPermission(user: XdUser, permission: Permission) = delegate.hasPermission(user, permission)

    override fun hasPermissionInGlobalProject(user: XdUser, permission: Permission) = delegate.hasPermissionInGlobalProject(user, permission)

    override fun hasRole(user: XdUser, project: XdProject, role: XdRole) = delegate.hasRole(user, project, role)

    override fun hasRole(user: XdUser, role: XdRole) = delegate.hasRole(user, role)

    override fun isAccessible(entity: XdEntity, operation: Operation, user: XdUser) = delegate.isAccessible(entity, operation, user)

    override fun removeUserFromUserGroup(user: XdUser, userGroup: XdUserGroup) = delegate.removeUserFromUserGroup(user, userGroup)

    override fun getProjects(user: XdUser, permission: Permission, includeArchived: Boolean): Set<XdProject> {
        val key = PermissionProjectKey(getKey(user), permission, includeArchived)
        // Kotlin's ConcurrentMap.getOrPut inserts only when the key is absent. Under concurrent
        // misses the delegate may be queried more than once, but every caller gets back the first
        // set stored.
        return projectsQueryCache.getOrPut(key) {
            delegate.getProjects(user, permission, includeArchived)
        }
    }

    override fun getProjectsUnordered(user: XdUser, permission: Permission, includeArchived: Boolean): Set<XdProject> {
        val key = PermissionProjectKey(getKey(user), permission, includeArchived)
        return projectsUnorderedQueryCache.getOrPut(key) {
            delegate.getProjectsUnordered(user, permission, includeArchived)
        }
    }

    override fun getOrganizationsUnordered(user: XdUser, permission: Permission): Iterable<XdOrganization> {
        val key = PermissionKey(getKey(user), permission)
        return organizationsQueryCache.getOrPut(key) {
            delegate.getOrganizationsUnordered(user, permission)
        }
    }

    /**
     * Answers from the cached includeArchived=false set, so a project the delegate leaves out of
     * that set yields false. The delegate's own project-level hasPermission is never called.
     */
    override fun hasPermission(user: XdUser, permission: Permission, project: XdProject) =
        getProjectsUnordered(user, permission, false).contains(project)

    /**
     * Clears all three maps at once. Until this runs, previously cached results keep being
     * returned even if the delegate would now answer differently.
     */
    fun invalidate() {
        projectsQueryCache.clear()
        projectsUnorderedQueryCache.clear()
        organizationsQueryCache.clear()
    }
}
