/*
 * Invalidation task that recalculates the user tree only for the listed users, projects and
 * organizations, where a null list is skipped.
 */
package jetbrains.youtrack.security.invalidation

import jetbrains.youtrack.api.search.userTreeUpdater
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser

open class PartialInvalidateUserTree(
  private val users: Collection<XdUser>? = null,
  private val projects: Collection<XdProject>? = null,
  private val organizations: Collection<XdOrganization>? = null
) : PermissionInvalidationTask {

  /**
   * A null list prints as "null": users 1 and 2 alone give "invalidateTree 1, 2 null null".
   */
  override val id: String =
    "invalidateTree ${users?.joinToString { it.xdId }} ${projects?.joinToString { it.xdId }} ${organizations?.joinToString { it.xdId }}"

  /**
   * Users go first, then projects, then organizations, with one recalculate call per element.
   */
  override fun execute() {
    users?.forEach { userTreeUpdater.recalculate(it) }
    projects?.forEach { userTreeUpdater.recalculate(it) }
    organizations?.forEach { userTreeUpdater.recalculate(it) }
  }
}
