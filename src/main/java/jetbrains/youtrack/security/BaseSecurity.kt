/*
 * Adds shared group-membership and access-check behaviour to implementations of Security;
 * subclasses supply only the SecurityService. Access checks are passed unchanged to that service.
 * Membership edits go straight to the group's user set, except on the all-users group.
 */
package jetbrains.youtrack.security

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Security
import jetbrains.youtrack.persistent.security.SecurityService

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery

import mu.KLogging

abstract class BaseSecurity : Security {

    abstract val securityService : SecurityService

    override fun isAccessible(entity: XdEntity, operation: Operation, user: XdUser): Boolean {
        return securityService.isAccessible(entity, operation, user)
    }

    override fun addUserToUserGroup(user: XdUser, userGroup: XdUserGroup) {
        // Both add and remove leave the all-users group unchanged, so nothing happens for it.
        if (!userGroup.allUsersGroup) {
            userGroup.users.add(user)
        }
    }

    override fun removeUserFromUserGroup(user: XdUser, userGroup: XdUserGroup) {
        if (!userGroup.allUsersGroup) {
            userGroup.users.remove(user)
        }
    }

    /**
     * Passes the query's entity iterable to the other hasAnyGroup overload.
     */
    override fun hasAnyGroup(user: XdUser, groups: XdQuery<XdUserGroup>): Boolean = hasAnyGroup(user, groups.entityIterable)

    companion object : KLogging()
}
