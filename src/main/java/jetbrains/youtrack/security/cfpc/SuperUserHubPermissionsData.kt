/*
 * Permissions data in which every group check succeeds and every permission resolves to the full
 * project set. The base class computes project custom fields from the snapshot against these
 * answers.
 */
package jetbrains.youtrack.security.cfpc

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.security.cache.AllProjectsCache
import jetbrains.youtrack.spring.runtime.ServiceLocator

class SuperUserHubPermissionsData(snapshot: ProjectCustomFieldsSnapshot) : BasePermissionsData() {
  /**
   * Fetches the AllProjectsCache bean by its class simple name with a lowercased first letter, and
   * copies the projects it returns into a hash set.
   */
  private val projects: HashSet<XdProject> = AllProjectsCache::class.java.simpleName.let {
    ServiceLocator.getBean(it.replaceFirstChar { c -> c.lowercase() }).let {
      (it as AllProjectsCache).getAllProjectsSorted(false)
    }
  }.toHashSet()

  init {
    calculateProjectCustomFields(snapshot)
  }

  override fun isInAnyGroup(groups: Collection<XdUserGroup>, snapshot: ProjectCustomFieldsSnapshot) = true

  override fun getProjectsForPermission(permission: Permission) = projects
}
