/*
 * Local job that runs a list of invalidation tasks in one transaction and carries reason strings.
 */
package jetbrains.youtrack.security.invalidation

import jetbrains.youtrack.core.job.JobExclusionGroup
import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.core.transactional

open class PermissionCacheInvalidationJob(
  private val actions: List<PermissionInvalidationTask>,
  val reasons: List<String>
) : LocalJob() {
  /**
   * All tasks share one transactional block and run in list order.
   */
  override fun execute() {
    transactional {
      actions.forEach(PermissionInvalidationTask::execute)
    }
  }

  /**
   * Recomputed on each access; tasks "userTree" and "queryCache" yield
   * JobExclusionGroup("userTree", "queryCache").
   */
  val exclusionGroup: JobExclusionGroup
    get() = JobExclusionGroup(*actions.map(PermissionInvalidationTask::id).toTypedArray())
}
