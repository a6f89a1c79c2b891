/*
 * Builds the list of permissions a user holds by asking the permission cache about every system
 * permission in turn. A banned user gets an empty list. Permissions the user holds globally, or
 * that are global by nature, are marked global. The others carry the projects resolved through the
 * local id cache.
 */
package jetbrains.youtrack.security.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission as SystemPermission
import jetbrains.youtrack.core.security.cache.PermissionCache
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.security.cache.LocalIdCache
import mu.KLogging

class CachedPermissionManager(private val permissionCache: PermissionCache, private val idCache: LocalIdCache) {
    fun getCachedPermissions(principal: XdUser): List<CachedPermission> {
        val permissionQuery = permissionCache.user(principal)
        val banned = principal.banned

        val cachedPermissions = when {
            banned -> emptyList<CachedPermission>()
            else -> SystemPermission.values().mapNotNull { permission ->
                permissionQuery.withPermission(permission)

                when {
                    // Permissions the user cannot access at all become null and are dropped by
                    // mapNotNull.
                    !permissionQuery.canAccess() -> null
                    else -> if (permissionQuery.canAccessGlobal() || permission.isGlobal) {
                        CachedPermission().apply {
                            this.permission = Permission(permission)
                            global = true
                            projects = null
                        }
                    } else {
                        CachedPermission().apply {
                            global = false
                            this.permission = Permission(permission)
                            // Project ids that the id cache cannot resolve are skipped, so this
                            // list may be shorter than accessibleProjects.
                            projects = permissionQuery.accessibleProjects.mapNotNull {
                                idCache.getProject(it)?.let { project ->
                                    XodusDatabase.wrap(Project::class.java, project.entity)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Logs only the count, with a marker for banned accounts.
        logger.debug { "Returned ${cachedPermissions.size} for account: ${principal.xdId}${if (banned) "[banned]" else ""}" }
        return cachedPermissions
    }

    companion object : KLogging()
}
