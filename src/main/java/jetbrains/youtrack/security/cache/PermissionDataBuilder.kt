/*
 * Collects role and permission grants, keyed by entity local ids and permission ids, into mutable
 * multimaps and sorted global sets, then combines them into a PermissionData. Role grants are
 * written in both directions so lookups work from either side. Callers make add calls in any order
 * and then call build, which merges the PermissionData layers passed to add with the builder's own
 * entries through UnionMultiMap and UnionSet.
 */
package jetbrains.youtrack.security.cache

import jetbrains.charisma.persistent.usages.localId
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.security.collections.UnionMultiMap
import jetbrains.youtrack.security.collections.UnionSet

class PermissionDataBuilder {
    /**
     * Earlier PermissionData layers whose maps and global sets build merges with this builder's
     * own entries.
     */
    private val inheritedData = ArrayList<PermissionData>()
    /**
     * Role id maps to the ids of the projects where the role is assigned. project2role holds the
     * same pairs reversed, and addUserRole updates both maps.
     */
    private val role2project = HashMap<Long, MutableSet<Long>>()
    private val role2organization = HashMap<Long, MutableSet<Long>>()
    /**
     * Permission id maps to project ids; no reverse project-to-permission map is kept.
     */
    private val permission2project = HashMap<Long, MutableSet<Long>>()
    private val permission2organization = HashMap<Long, MutableSet<Long>>()
    private val project2role = HashMap<Long, MutableSet<Long>>()
    private val organization2role = HashMap<Long, MutableSet<Long>>()
    private val globalPermissions = sortedSetOf<Long>()
    private val globalRoles = sortedSetOf<Long>()

    fun add(other: PermissionData) {
        inheritedData.add(other)
    }

    fun addUserRole(project: XdProject, role: XdRole) {
        put(role2project, role.localId, project.localId)
        put(project2role, project.localId, role.localId)
    }

    fun addOrganizationRole(organization: XdOrganization, role: XdRole) {
        put(role2organization, role.localId, organization.localId)
        put(organization2role, organization.localId, role.localId)
    }

    /**
     * A global permission granted in an organization is recorded under that organization and also
     * in globalPermissions.
     */
    fun addOrganizationPermission(organization: XdOrganization, permission: Permission) {
        put(permission2organization, permission.id, organization.localId)
        if (permission.isGlobal) {
            globalPermissions.add(permission.id)
        }
    }

    fun addProjectPermission(project: XdProject, permission: Permission) {
        put(permission2project, permission.id, project.localId)
        if (permission.isGlobal) {
            globalPermissions.add(permission.id)
        }
    }

    /**
     * Records the role and each of its permissions globally; the XdRole overload records only the
     * role id.
     */
    fun addGlobalRole(assignedRole: XdAssignedRole) {
        addGlobalRole(assignedRole.role)
        assignedRole.role.permissions.forEach { permission -> addGlobalPermission(permission) }
    }

    fun addGlobalRole(role: XdRole) {
        globalRoles.add(role.localId)
    }

    fun addGlobalPermission(permission: Permission) {
        globalPermissions.add(permission.id)
    }

    fun build(): PermissionData {
        // Each component below maps this lazy sequence to the matching field of every inherited
        // PermissionData.
        val inherited = inheritedData.asSequence()
        // Inherited data is layered under this builder's own entries; empty global sets are skipped
        return PermissionData(
                UnionMultiMap(inherited.map { it.role2project }, role2project).orEmpty(),
                UnionMultiMap(inherited.map { it.role2organization }, role2organization).orEmpty(),
                UnionMultiMap(inherited.map { it.permission2project }, permission2project).orEmpty(),
                UnionMultiMap(inherited.map { it.permission2organization }, permission2organization).orEmpty(),
                UnionMultiMap(inherited.map { it.project2role }, project2role).orEmpty(),
                UnionMultiMap(inherited.map { it.organization2role }, organization2role).orEmpty(),
                UnionSet(((inherited.flatMap { it.globalRoles.sets } + sequenceOf(globalRoles)).filter {
                    // flatMap keeps the union one level deep: if one inherited layer holds sets A
                    // and B and another holds C, the new union gets A, B, C and this builder's
                    // set, minus any empty ones.
                    it.isNotEmpty()
                }).toList().asSequence()),
                UnionSet(((inherited.flatMap { it.globalPermissions.sets } + sequenceOf(globalPermissions)).filter {
                    it.isNotEmpty()
                }).toList().asSequence())
        )
    }

    /**
     * Adds value to the set for key, creating a HashSet on first use; adding the same pair again
     * leaves the set unchanged.
     */
    private fun put(map: MutableMap<Long, MutableSet<Long>>, key: Long, value: Long) {
        map.getOrPut(key, { HashSet() }).add(value)
    }
}

/**
 * Creates a builder, runs init with the builder as receiver and returns the result, e.g.
 * buildPermissionData { addGlobalRole(role) }.
 */
fun buildPermissionData(init: PermissionDataBuilder.() -> Unit): PermissionData {
    return PermissionDataBuilder().apply(init).build()
}
