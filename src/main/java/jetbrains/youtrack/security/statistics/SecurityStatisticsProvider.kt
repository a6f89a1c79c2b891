/*
 * Tallies every assigned role by the kind of its scope and by the kind of its holder, and reports
 * the five counts as integer parameters under the "Security" feature. getIntParams reads all roles
 * on each call and keeps no state between calls.
 */
package jetbrains.youtrack.security.statistics

import jetbrains.charisma.statistics.StateProvider
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdGlobalScope
import jetbrains.youtrack.core.persistent.user.XdOrganizationScope
import jetbrains.youtrack.core.persistent.user.XdProjectScope
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

@Component
class SecurityStatisticsProvider : StateProvider {
    override val featureName: String
        get() = "Security"

    override fun getIntParams(): Map<String, Int> {
        val roles = XdAssignedRole.all()
        var orgRoles = 0
        var projectRoles = 0
        var globalRoles = 0
        var userRoles = 0
        var groupRoles = 0
        for (role in roles.asSequence()) {
            // A scope of none of these three types adds to no counter, so the scope counts can sum
            // to less than the number of roles.
            when (role.scope) {
                is XdProjectScope -> projectRoles++
                is XdOrganizationScope -> orgRoles++
                is XdGlobalScope -> globalRoles++
            }
            // Each role is counted again here, independently of its scope: a project role held by
            // a group raises both projectRoles and groupRoles.
            when (role.holder) {
                is XdUserGroup -> groupRoles++
                is XdUser -> userRoles++
            }
        }
        return mapOf(
            "ytsa-OrganizationRoles" to orgRoles,
            "ytsa-ProjectRoles" to projectRoles,
            "ytsa-GlobalRoles" to globalRoles,
            "ytsa-UserRoles" to userRoles,
            "ytsa-GroupRoles" to groupRoles
        )
    }

}
