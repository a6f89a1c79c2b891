/*
 * Invalidation task with id "permissionCache" that reinitializes the shared permissionCache
 * through init.
 */
package jetbrains.youtrack.security.invalidation

import jetbrains.youtrack.core.security.permissionCache

object InvalidatePermissionCache : PermissionInvalidationTask {
    override val id: String = "permissionCache"

    override fun execute() = permissionCache.init()
}
