/*
 * Exposes the Spring component named security, whose every Security method forwards unchanged to
 * one SystemUserAwareSecurityDecorator built around the query-caching decorator bean. The wrapper
 * is created once, while this component is constructed, so the caching bean must be resolvable
 * through ServiceLocator at that point. No method here adds logic of its own; all behavior comes
 * from the wrapped chain.
 */
package jetbrains.youtrack.security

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
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery

import org.springframework.stereotype.Component

@Component("security")
@LocalScoped
class SecurityDelegate : Security {
    /**
     * Built in the property initializer, so a failed bean lookup or cast makes construction of
     * this component fail.
     */
    private val delegate: SystemUserAwareSecurityDecorator =
        run {
            val name = QueryCachingSecurityDecorator::class.java.simpleName
            // Derives the bean name by lowercasing the first character of the simple class name,
            // so QueryCachingSecurityDecorator becomes queryCachingSecurityDecorator. This matches
            // Spring's default name for an unnamed @Service, and renaming the class changes the
            // looked-up name along with it.
            val bean = ServiceLocator.getBean(name.take(1).lowercase() + name.drop(1))
            // The cast throws ClassCastException if the bean registered under that name has
            // another type.
            SystemUserAwareSecurityDecorator(bean as QueryCachingSecurityDecorator)
        }

    override fun addUserToUserGroup(user: XdUser, userGroup: XdUserGroup) = delegate.addUserToUserGroup(user, userGroup)

    override fun getImplementationName(localized: Boolean) = delegate.getImplementationName(localized)

    /**
     * The forwarding methods use expression bodies, so each return type is inferred from the
     * matching method of the wrapped decorator.
     */
    override fun getOrganizationsUnordered(user: XdUser, permission: Permission) = delegate.getOrganizationsUnordered(user, permission)

    override fun getProjects(user: XdUser, permission: Permission, includeArchived: Boolean) = delegate.getProjects(user, permission, includeArchived)

    override fun getProjectsUnordered(user: XdUser, permission: Permission, includeArchived: Boolean) =
        delegate.getProjectsUnordered(user, permission, includeArchived)

    override fun hasAnyGroup(user: XdUser, groups: Iterable<Entity>) = delegate.hasAnyGroup(user, groups)

    override fun hasAnyGroup(user: XdUser, groups: XdQuery<XdUserGroup>) = delegate.hasAnyGroup(user, groups)

    override fun hasPermission(user: XdUser, permission: Permission) = delegate.hasPermission(user, permission)

    override fun hasPermission(user: XdUser, permission: Permission, project: XdProject) = delegate.hasPermission(user, permission, project)

    override fun hasPermissionInGlobalProject(user: XdUser, permission: Permission) = delegate.hasPermissionInGlobalProject(user, permission)

    override fun hasRole(user: XdUser, project: XdProject, role: XdRole) = delegate.hasRole(user, project, role)

    override fun hasRole(user: XdUser, role: XdRole) = delegate.hasRole(user, role)

    override fun isAccessible(entity: XdEntity, operation: Operation, user: XdUser) = delegate.isAccessible(entity, operation, user)

    override fun removeUserFromUserGroup(user: XdUser, userGroup: XdUserGroup) = delegate.removeUserFromUserGroup(user, userGroup)
}
