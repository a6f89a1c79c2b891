// Stand-in for the host's entity access checks, answered through the "security" bean.
package jetbrains.youtrack.persistent.security

import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

/** READ needs READ_ISSUE and UPDATE needs UPDATE_ISSUE, in the entity's project where it has one. */
open class SecurityService {
    fun isAccessible(entity: XdEntity, operation: Operation, user: XdUser): Boolean {
        val permission = if (operation == Operation.READ) Permission.READ_ISSUE else Permission.UPDATE_ISSUE
        val project = entity as? XdProject ?: entity.entity.getLinks("project").firstOrNull()?.let { TransientEntity(it).toXd<XdProject>() }
        return if (project != null) security.hasPermission(user, permission, project) else security.hasPermission(user, permission)
    }
}
