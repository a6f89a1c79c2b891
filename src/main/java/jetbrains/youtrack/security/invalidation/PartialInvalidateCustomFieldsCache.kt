/*
 * Invalidation task that recalculates custom field permissions only for the given users.
 */
package jetbrains.youtrack.security.invalidation

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.security.cache.customFieldsPermissionsCache

open class PartialInvalidateCustomFieldsCache(
  private val users: Sequence<XdUser>
) : PermissionInvalidationTask {
  /**
   * Users with xdIds 1 and 2 give "invalidate fields 1, 2", since joinToString separates with ",
   * ".
   */
  override val id: String = "invalidate fields " + users.joinToString { it.xdId }

  override fun execute() {
    customFieldsPermissionsCache.recalculate(users)
  }
}
