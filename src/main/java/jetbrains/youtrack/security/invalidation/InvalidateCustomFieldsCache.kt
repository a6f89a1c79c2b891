/*
 * Invalidation task with id "customFields" that calls recalculate with no arguments on
 * customFieldsPermissionsCache, unlike the per-user partial task.
 */
package jetbrains.youtrack.security.invalidation

import jetbrains.youtrack.security.cache.customFieldsPermissionsCache

object InvalidateCustomFieldsCache : PermissionInvalidationTask {

    override val id = "customFields"

    override fun execute() {
        customFieldsPermissionsCache.recalculate()
    }
}
