/*
 * Wraps another Security implementation and answers every project, organization, permission and
 * role query itself when the user's isSystem() or isService() is true, passing all other users,
 * and every member not overridden here, to the delegate. For such users, permission and role
 * checks return true without calling the delegate, and the permission argument is ignored. Project
 * lists come from the AllProjectsCache bean, and organizations come from an unfiltered
 * XdOrganization query.
 */
package jetbrains.youtrack.security

import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.security.cache.AllProjectsCache
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.query.asIterable

class SystemUserAwareSecurityDecorator(private val delegate: Security) : Security by delegate {
    private val XdUser.isSystemOrService: Boolean
        get() = isSystem() || isService()

    override fun getProjects(user: XdUser, permission: Permission, includeArchived: Boolean): Set<XdProject> =
        if (user.isSystemOrService)
            /**
             * The cache fills its lateinit sets in invalidate(), so a call before the first
             * invalidate throws UninitializedPropertyAccessException.
             */
            ServiceLocator.getBean<AllProjectsCache>().getAllProjectsSorted(includeArchived)
        else
            delegate.getProjects(user, permission, includeArchived)

    override fun getOrganizationsUnordered(user: XdUser, permission: Permission): Iterable<XdOrganization> =
        if (user.isSystemOrService)
            XdOrganization.all().asIterable()
        else
            delegate.getOrganizationsUnordered(user, permission)

    override fun getProjectsUnordered(user: XdUser, permission: Permission, includeArchived: Boolean): Set<XdProject> =
        if (user.isSystemOrService)
            /**
             * Returns the same name-sorted cached set as getProjects, even though this variant
             * promises no order.
             */
            ServiceLocator.getBean<AllProjectsCache>().getAllProjectsSorted(includeArchived)
        else
            delegate.getProjectsUnordered(user, permission, includeArchived)

    /**
     * Because || short-circuits, the delegate is called only for users who are neither system nor
     * service.
     */
    override fun hasPermission(user: XdUser, permission: Permission): Boolean =
        user.isSystemOrService || delegate.hasPermission(user, permission)

    override fun hasPermissionInGlobalProject(user: XdUser, permission: Permission): Boolean =
        user.isSystemOrService || delegate.hasPermissionInGlobalProject(user, permission)

    override fun hasPermission(user: XdUser, permission: Permission, project: XdProject): Boolean =
        user.isSystemOrService || delegate.hasPermission(user, permission, project)

    override fun hasRole(user: XdUser, role: XdRole): Boolean =
        user.isSystemOrService || delegate.hasRole(user, role)

    override fun hasRole(user: XdUser, project: XdProject, role: XdRole): Boolean =
        user.isSystemOrService || delegate.hasRole(user, project, role)
}
