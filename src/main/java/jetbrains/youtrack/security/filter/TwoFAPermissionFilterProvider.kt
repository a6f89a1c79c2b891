/*
 * Supplies a permission filter that, for a user required to use two-factor authentication but not
 * yet set up for it, allows only UPDATE_PROFILE.
 */
package jetbrains.youtrack.security.filter

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.cache.AllowedPermissionFilter
import jetbrains.youtrack.core.security.cache.AllowedPermissionFilterProvider
import kotlinx.dnq.XdEntity
import org.springframework.stereotype.Component

@Component
class TwoFAPermissionFilterProvider : AllowedPermissionFilterProvider {
    /**
     * One shared instance serves all users, since it compares permission ids only.
     */
    private val filter = object : AllowedPermissionFilter {
        override fun isPermissionAllowed(permissionId: Long): Boolean = permissionId == Permission.UPDATE_PROFILE.id
    }

    override fun getFilter(principal: XdEntity): AllowedPermissionFilter? = when {
        principal !is XdUser -> null
        principal.requireTwoFactorAuthentication && !principal.hasTwoFactorAuthentication -> filter
        else -> null
    }
}
