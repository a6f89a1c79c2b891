/*
 * Holds the mutable state of a fluent permission query: a subject, which is a permission id or a
 * role id, and a scope, which is a project, an organization or the global project. Each setter
 * overwrites its own group and clears the other choices in that group, so the last call in a group
 * wins. Each setter returns this so calls can be chained, and subclasses read the protected fields
 * and can duplicate the state with copy.
 */
package jetbrains.youtrack.security.cache

import jetbrains.charisma.persistent.usages.localId
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.cache.PermissionQuery

abstract class PermissionQueryImpl : PermissionQuery {

    /**
     * After withPermission or withRole, at most one of permissionId and roleId is non-null.
     */
    protected var permissionId: Long? = null
    protected var roleId: Long? = null
    protected var projectId: Long? = null
    protected var organizationId: Long? = null
    protected var global: Boolean = false

    override fun withPermission(permission: Permission): PermissionQuery {
        this.permissionId = permission.id
        this.roleId = null
        return this
    }

    override fun withRole(role: XdRole): PermissionQuery {
        this.permissionId = null
        this.roleId = role.localId
        return this
    }

    /**
     * A null project leaves projectId, organizationId and global all unset, so the query then has
     * no scope.
     */
    override fun toProject(project: XdProject?): PermissionQuery {
        this.organizationId = null
        this.global = false
        this.projectId = project?.localId
        return this
    }

    override fun toOrganization(organization: XdOrganization?): PermissionQuery {
        this.projectId = null
        this.global = false
        this.organizationId = organization?.localId
        return this
    }

    /**
     * The return type is PermissionQueryImpl rather than PermissionQuery, so a chain that
     * continues from this call keeps the concrete type.
     */
    override fun toGlobalProject(): PermissionQueryImpl {
        this.projectId = null
        this.organizationId = null
        this.global = true
        return this
    }

    /**
     * Copies the permission, role, project and organization ids and the global flag from source
     * into this query and returns this.
     */
    protected fun copy(source: PermissionQueryImpl): PermissionQueryImpl {
        this.permissionId = source.permissionId
        this.roleId = source.roleId
        this.projectId = source.projectId
        this.organizationId = source.organizationId
        this.global = source.global
        return this
    }
}
