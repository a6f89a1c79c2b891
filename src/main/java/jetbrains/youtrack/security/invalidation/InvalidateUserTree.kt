/*
 * Invalidation task with id "userTree" that calls userTreeUpdater.recalculate with no arguments,
 * unlike the partial task that passes single users, projects or organizations.
 */
package jetbrains.youtrack.security.invalidation

import jetbrains.youtrack.api.search.userTreeUpdater

object InvalidateUserTree : PermissionInvalidationTask {

    override val id: String = "userTree"

    override fun execute() {
        userTreeUpdater.recalculate()
    }
}
