/*
 * A job task that invalidates the cached handle of each given user in iteration order. Its id
 * names the users by local id.
 */
package jetbrains.youtrack.security.invalidation

import jetbrains.charisma.persistent.usages.getLocalId
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.security.cache.PermissionCacheImpl

open class UpdateUserHandlers(private val users: Collection<XdUser>, private val permissionCacheImpl: PermissionCacheImpl) : PermissionInvalidationTask {

    override fun execute() {
        users.forEach {
            permissionCacheImpl.invalidateUserHandle(it)
        }
    }

    /**
     * Recomputed on every access, for example "invalidate handlers for users 3, 7".
     */
    override val id: String get() {
        return "invalidate handlers for users ${users.joinToString { getLocalId(it).toString() }}"
    }
}
