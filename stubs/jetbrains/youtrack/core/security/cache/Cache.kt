// Stand-in for the host's permission cache contract, principal handles and permission filters.
package jetbrains.youtrack.core.security.cache

import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity

interface PermissionCache {
    fun user(user: XdUser): PermissionQuery
    fun init()
}

/** What a principal's permissions are computed from; equal handles share cached permissions. */
interface Handler {
    val userType: Long?
    val groups: Array<Long>
    val assignedRoleIDs: Array<Long>
    val restrictedHelpdeskProjectIds: Array<Long>
}

interface AllowedPermissionFilter {
    fun isPermissionAllowed(permissionId: Long): Boolean
}

interface AllowedPermissionFilterProvider {
    fun getFilter(principal: XdEntity): AllowedPermissionFilter?
}
