package jetbrains.youtrack.security.cache

import jetbrains.charisma.persistent.usages.localId
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.cache.PermissionQuery

/**
 * A query names either a permission or a role, and targets a project, an organization or the
 * global scope. Setting one clears the others.
 */
abstract class PermissionQueryImpl : PermissionQuery {

    protected var permissionUUID: Long? = null
    protected var roleUUID: Long? = null
    protected var projectUUID: Long? = null
    protected var organizationUUID: Long? = null
    protected var global: Boolean = false

    override fun withPermission(permission: Permission): PermissionQuery {
        this.permissionUUID = permission.id
        this.roleUUID = null
        return this
    }

    override fun withRole(role: XdRole): PermissionQuery {
        this.permissionUUID = null
        this.roleUUID = role.localId
        return this
    }

    /**
     * A null project leaves no project, organization or global target set.
     */
    override fun toProject(project: XdProject?): PermissionQuery {
        this.organizationUUID = null
        this.global = false
        this.projectUUID = project?.localId
        return this
    }

    override fun toOrganization(organization: XdOrganization?): PermissionQuery {
        this.projectUUID = null
        this.global = false
        this.organizationUUID = organization?.localId
        return this
    }

    override fun toGlobalProject(): PermissionQueryImpl {
        this.projectUUID = null
        this.organizationUUID = null
        this.global = true
        return this
    }

    /**
     * Copies the permission, role, project and organization ids and the global flag from source
     * into this query and returns this.
     */
    protected fun copy(source: PermissionQueryImpl): PermissionQueryImpl {
        this.permissionUUID = source.permissionUUID
        this.roleUUID = source.roleUUID
        this.projectUUID = source.projectUUID
        this.organizationUUID = source.organizationUUID
        this.global = source.global
        return this
    }
}
