/*
 * Holds role and permission mappings for projects and organizations, plus global roles and
 * permissions. contains checks whether this data grants at least every scoped permission of
 * another instance.
 */
package jetbrains.youtrack.security.cache

import jetbrains.youtrack.security.collections.UnionMultiMap
import jetbrains.youtrack.security.collections.UnionSet

class PermissionData(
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
     * Only scoped permissions of that are checked; its roles and global permissions are not
     * compared. For example, if that grants permission 5 on projects {1,2} and this grants it only
     * on {1}, the result is false unless 5 is global here.
     */
    fun contains(that: PermissionData): Boolean {
        for ((permissionId, thatProjects) in that.permission2project) {
            val thisProjects = permission2project[permissionId]
            if (!globalPermissions.contains(permissionId) && !thisProjects.containsAll(thatProjects)) {
                return false
            }
        }

        for ((permissionId, thatOrganizations) in that.permission2organization) {
            val thisOrganizations = permission2organization[permissionId]
            if (!globalPermissions.contains(permissionId) && !thisOrganizations.containsAll(thatOrganizations)) {
                return false
            }
        }

        return true
    }
}
