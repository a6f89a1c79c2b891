/*
 * Spring component that listens for newly added projects and drops the cached user handle of each
 * new project's leader so the lead relationship is picked up.
 */
package jetbrains.youtrack.security.invalidation

import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.permissionCache
import jetbrains.youtrack.security.cache.PermissionCacheImpl
import org.springframework.stereotype.Component

// invalidate xdUser to project's lead relationship
@Component
class NewProjectLeadCacheInvalidator : SelfRegisteredXdListener<XdProject>() {
    /**
     * Runs synchronously on addition, casting permissionCache to PermissionCacheImpl to reach
     * invalidateUserHandle.
     */
    override fun addedSync(added: XdProject) {
        (permissionCache as PermissionCacheImpl).invalidateUserHandle(added.leader)
    }
}
