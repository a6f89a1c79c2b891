/*
 * Invalidation task with id "allProjects" that invalidates allProjectsCache when executed.
 */
package jetbrains.youtrack.security.invalidation

import jetbrains.youtrack.security.cache.allProjectsCache

object InvalidateAllProjectsCache : PermissionInvalidationTask {
    override val id = "allProjects"

    override fun execute() = allProjectsCache.invalidate()
}
