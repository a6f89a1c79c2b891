@file:JvmName("HandlerImplKt")

package jetbrains.youtrack.security.cache

import jetbrains.charisma.persistent.usages.getLocalId
import jetbrains.youtrack.core.persistent.user.XdUserType

/**
 * Shared by every reporter without restricted projects. It has no roles or groups and both 2FA
 * flags are false.
 */
internal val REPORTER_HANDLER =
        HandlerImpl(
                userType = getLocalId(XdUserType.REPORTER),
                assignedRoles = emptyList(),
                groups = emptyList(),
                assignedRoleIDS = emptyList(),
                restrictedHelpdeskProjectIds = emptyList()
        )
