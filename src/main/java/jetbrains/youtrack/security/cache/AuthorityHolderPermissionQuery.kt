/*
 * Answers access questions for one authority holder from a PermissionData snapshot, narrowed by
 * whichever of roleId, permissionId, projectId, organizationId or global the query carries. Each
 * private Unsafe method returns PermissionData's own sets, and the public methods either wrap them
 * in unmodifiable views or build sorted copies. Permissions always pass through the
 * isPermissionAllowed callback, so a permission that is present in the data can still be refused.
 * clone builds a new query over the same data, comparator and callback, then copies this query's
 * filters onto it.
 */
package jetbrains.youtrack.security.cache

import java.util.Collections

import jetbrains.youtrack.core.security.cache.PermissionQuery
import jetbrains.youtrack.security.collections.UnionMultiMap

class AuthorityHolderPermissionQuery(private val permissionData: PermissionData,
                                     private val comparator: Comparator<EntityId>,
                                     private val isPermissionAllowed: (EntityId) -> Boolean) : PermissionQueryImpl() {

    override fun canAccess(): Boolean {
        // A global grant decides the answer first. After that, projectId is checked before
        // organizationId, and with neither set, any accessible project or organization is enough.
        if (canAccessGlobal()) return true
        return projectId?.let {
            //noinspection WarningOnReturn
            getAccessibleProjectsUnsafe().contains(it)
        } ?: organizationId?.let {
            //noinspection WarningOnReturn
            getAccessibleOrganizationsUnsafe().contains(it)
        } ?: (getAccessibleProjectsUnsafe().isNotEmpty() || getAccessibleOrganizationsUnsafe().isNotEmpty())
    }

    override fun canAccessGlobal(): Boolean {
        // roleId takes precedence over permissionId. With neither set, global access needs at
        // least one global permission that the callback allows.
        return roleId?.let {
            //noinspection WarningOnReturn
            permissionData.globalRoles.contains(it)
        } ?: permissionId?.let {
            //noinspection WarningOnReturn
            isPermissionAllowed(it) && permissionData.globalPermissions.contains(it)
        } ?: permissionData.globalPermissions.any { perm -> isPermissionAllowed(perm) }
    }

    /**
     * toSet keeps the comparator order because Kotlin builds a LinkedHashSet.
     */
    override fun getAccessibleProjects(): Set<EntityId> =
            getAccessibleProjectsUnsafe().sortedWith(comparator).toSet()

    /**
     * The view keeps callers from mutating the sets inside PermissionData.
     */
    override fun getAccessibleProjectsUnordered(): Set<EntityId> =
            Collections.unmodifiableSet(getAccessibleProjectsUnsafe())

    override fun getAccessibleOrganizationsUnordered(): Set<EntityId> =
            Collections.unmodifiableSet(getAccessibleOrganizationsUnsafe())

    private fun getAccessibleOrganizationsUnsafe(): LongSet {
        return when {
            // A permission the callback refuses yields an empty set even when it is mapped. With
            // no role or permission, every organization that has any role mapping counts.
            roleId != null ->
                permissionData.role2organization[roleId!!] ?: emptySet()
            permissionId != null ->
                (if (isPermissionAllowed(permissionId!!))
                    permissionData.permission2organization[permissionId!!] else null) ?: emptySet()
            else ->
                permissionData.organization2role.keys
        }
    }

    /**
     * This mirrors the organization lookup, using the project maps instead.
     */
    private fun getAccessibleProjectsUnsafe(): LongSet {
        return when {
            roleId != null ->
                permissionData.role2project[roleId!!] ?: emptySet()
            permissionId != null ->
                (if (isPermissionAllowed(permissionId!!))
                    permissionData.permission2project[permissionId!!] else null) ?: emptySet()
            else ->
                permissionData.project2role.keys
        }
    }

    fun getGrantedRoles(): Set<EntityId> = getGrantedRolesUnsafe().sorted().toSet()

    fun getGrantedRolesUnordered(): Set<EntityId> = Collections.unmodifiableSet(getGrantedRolesUnsafe())

    private fun getGrantedRolesUnsafe(): LongSet {
        // The global flag wins over the project and organization filters. Every scoped result also
        // includes the global roles.
        return when {
            global -> permissionData.globalRoles
            projectId != null -> ((permissionData.project2role[projectId!!] ?: emptySet()) +
                    permissionData.globalRoles)
            organizationId != null -> ((permissionData.organization2role[organizationId!!] ?: emptySet()) +
                    permissionData.globalRoles)
            else -> (permissionData.role2project.keys + permissionData.role2organization.keys)
                    .plus(permissionData.globalRoles)
        }
    }

    /**
     * The filter runs after collection, so global permissions are checked by the callback as well.
     * Sorting here uses natural order, not the comparator.
     */
    fun getGrantedPermissions(): Set<EntityId> =
            getGrantedPermissionsUnsafe().filter { p -> isPermissionAllowed(p) }
                    .sorted().toSet()

    fun getGrantedPermissionsUnordered(): Set<EntityId> =
            getGrantedPermissionsUnsafe()
                    .filterTo(HashSet()) { p -> isPermissionAllowed(p) }

    private fun getGrantedPermissionsUnsafe(): LongSet {
        return when {
            global -> permissionData.globalPermissions
            projectId != null -> getPermissions(permissionData.permission2project, projectId!!)
            organizationId != null -> getPermissions(permissionData.permission2organization, organizationId!!)
            else -> (permissionData.permission2project.keys + permissionData.permission2organization.keys)
                    .plus(permissionData.globalPermissions)
        }
    }

    // Global permissions plus every permission whose scopes include the given scope key
    private fun getPermissions(permission2scope: UnionMultiMap, scopeKey: EntityId): Set<EntityId> {
        // Starting from a copy means adding scoped permissions never modifies globalPermissions.
        val result = permissionData.globalPermissions.toHashSet()
        for ((permissionId, scopeIds) in permission2scope) {
            if (scopeIds.contains(scopeKey)) result.add(permissionId)
        }
        return result
    }

    override fun clone(): PermissionQueryImpl {
        // The data, comparator and callback references are passed along as they are, and
        // copy(this) carries over the query filters.
        return AuthorityHolderPermissionQuery(permissionData, comparator, isPermissionAllowed).copy(this)
    }

    /**
     * The query filters are ignored here; only the data sets are compared.
     */
    fun contains(that: PermissionQuery): Boolean =
            that is AuthorityHolderPermissionQuery && permissionData.contains(that.permissionData)

}
