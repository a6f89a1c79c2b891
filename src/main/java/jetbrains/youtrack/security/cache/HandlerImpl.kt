/*
 * Builds a comparable snapshot of the security facts of a user or group for use as a Handler: user
 * type, role grants, group ids, restricted helpdesk project ids and two-factor flags. getHandler
 * sends reporters down a separate path and all other users to the private user constructor.
 * Reporters without restricted projects all share the single REPORTER_HANDLER instance. Input
 * lists are sorted during construction, so equals and the lazily cached hash code agree for
 * handlers built from the same data in any order, while assignedRoleIDs takes no part in either.
 */
package jetbrains.youtrack.security.cache

import java.util.Arrays
import java.util.Objects

import jetbrains.charisma.persistent.usages.getLocalId
import jetbrains.youtrack.api.heldesk.projectReportersProvider
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.persistent.xdAllUsersGroup
import jetbrains.youtrack.core.security.cache.Handler

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.none

open class HandlerImpl(
        override val userType: Long?,
        assignedRoles: List<AssignedRoleHandle>,
        groups: List<Long>,
        assignedRoleIDs: List<Long>,
        restrictedHelpdeskProjectIds: List<Long>
) : Handler {

    companion object {
        fun getHandler(user: XdUser): HandlerImpl {
            // Reporters skip the role and group lookups entirely.
            if (user.type == XdUserType.REPORTER) return reporterHandler(user)
            return HandlerImpl(user)
        }

        private fun reporterHandler(user: XdUser): HandlerImpl {
            val restrictedProjects = projectReportersProvider.getRestrictedProjects(user)
            // With no restricted projects the shared instance is returned, so all such reporters
            // compare equal and hash alike.
            if (restrictedProjects.none()) {
                return REPORTER_HANDLER
            }
            return HandlerImpl(
                    getLocalId(user.type),
                    emptyList<AssignedRoleHandle>(),
                    emptyList<Long>(),
                    emptyList<Long>(),
                    restrictedProjects.asIterable().mapNotNull {
                        // Only projects flagged restricted contribute an id, so two projects with
                        // one restricted yield a one-element list.
                        if (it.restricted) {
                            getLocalId(it)
                        } else {
                            null
                        }
                    })
        }
    }

    // sorted so that equality and hash code do not depend on the input order
    override val groups: Array<Long> = groups.sorted().toTypedArray()
    private val assignedRoles = assignedRoles.sortedWith(compareBy({ it.scopeType }, { it.scopeId }, { it.roleId })).toTypedArray()
    /**
     * Kept in input order because it is left out of equals and hashCode.
     */
    override val assignedRoleIDs: Array<Long> = assignedRoleIDs.toTypedArray()
    override val restrictedHelpdeskProjectIds: Array<Long> = restrictedHelpdeskProjectIds.sorted().toTypedArray()

    /**
     * Both flags are set only in the XdUser constructor body, which runs after these false
     * initialisers.
     */
    private var twoFAEnabled = false
    private var twoFARequired = false

    /**
     * The lazy hash reads the flags when first requested, after the constructor body has set them.
     * PUBLICATION mode may compute the hash more than once under contention, which is harmless
     * because the inputs never change afterwards.
     */
    private val hashCodeDelegate = lazy(LazyThreadSafetyMode.PUBLICATION) {
        Objects.hash(Arrays.hashCode(this.groups), Arrays.hashCode(this.assignedRoles), userType?.hashCode()
                ?: 0, Arrays.hashCode(this.restrictedHelpdeskProjectIds), twoFAEnabled, twoFARequired)
    }

    private constructor(user: XdUser) : this(
            getLocalId(user.type),
            user.grantedRoles.asIterable().map { AssignedRoleHandle.getHandle(it) },
            (user.groups.asIterable() + xdAllUsersGroup).map { getLocalId(it) },
            user.grantedRoles.asIterable().map { getLocalId(it) },
            emptyList<Long>()
    ) {
        this.twoFAEnabled = user.hasTwoFactorAuthentication
        this.twoFARequired = user.requireTwoFactorAuthentication
    }

    /**
     * Group handlers carry a null user type, no groups and both two-factor flags false.
     */
    constructor(userGroup: XdUserGroup) : this(
            null,
            userGroup.grantedRoles.asIterable().map { AssignedRoleHandle.getHandle(it) },
            emptyList<Long>(),
            userGroup.grantedRoles.asIterable().map { getLocalId(it) },
            emptyList<Long>()
    )

    override fun equals(other: Any?): Boolean {
        // Arrays.equals compares contents element by element, which relies on the sorting done at
        // construction.
        return this === other || other is HandlerImpl &&
                Arrays.equals(groups, other.groups) &&
                Arrays.equals(assignedRoles, other.assignedRoles) &&
                Arrays.equals(restrictedHelpdeskProjectIds, other.restrictedHelpdeskProjectIds) &&
                userType == other.userType &&
                twoFAEnabled == other.twoFAEnabled &&
                twoFARequired == other.twoFARequired
    }

    override fun hashCode(): Int {
        return hashCodeDelegate.value
    }

}

/**
 * Shared handler for reporters without restricted projects, with every list empty.
 */
internal val REPORTER_HANDLER =
        HandlerImpl(
                userType = getLocalId(XdUserType.REPORTER),
                assignedRoles = emptyList(),
                groups = emptyList(),
                assignedRoleIDs = emptyList(),
                restrictedHelpdeskProjectIds = emptyList()
        )
