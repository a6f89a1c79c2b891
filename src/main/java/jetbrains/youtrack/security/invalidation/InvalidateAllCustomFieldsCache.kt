/*
 * Invalidation task with id "allFields" that invalidates the shared allCustomFieldsCache when
 * executed.
 */
package jetbrains.youtrack.security.invalidation

import jetbrains.charisma.customfields.security.allCustomFieldsCache

object InvalidateAllCustomFieldsCache : PermissionInvalidationTask {

    override val id = "allFields"

    override fun execute() {
        allCustomFieldsCache.invalidate()
    }
}
