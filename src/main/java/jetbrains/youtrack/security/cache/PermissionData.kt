package jetbrains.youtrack.security.cache

import jetbrains.youtrack.security.collections.UnionMultiMap
import jetbrains.youtrack.security.collections.UnionSet

class PermissionData constructor(
    val role2project: UnionMultiMap,
    val role2organization: UnionMultiMap,
    val permission2project: UnionMultiMap,
    val permission2organization: UnionMultiMap,
    val project2role: UnionMultiMap,
    val organization2role: UnionMultiMap,
    val globalRoles: UnionSet<Long>,
    val globalPermissions: UnionSet<Long>
) {

    /**
     * True when every project and organization permission in that is held here for at least the
     * same targets.
     */
    fun contains(that: PermissionData): Boolean {
        for (pair in that.permission2project) {
            val permissionUUID = pair.first.toLong()
            val thatProjects = pair.second
            val thisProjects = permission2project[permissionUUID]
            // A global permission here covers any project, so the per-project sets are not
            // compared.
            if (!globalPermissions.contains(permissionUUID) && !thisProjects.containsAll(thatProjects)) {
                return false
            }
        }

        for (pair in that.permission2organization) {
            val permissionUUID = pair.first.toLong()
            val thatOrganizations = pair.second
            val thisOrganizations = permission2organization[permissionUUID]
            if (!globalPermissions.contains(permissionUUID) && !thisOrganizations.containsAll(thatOrganizations)) {
                return false
            }
        }

        return true
    }
}
