/*
 * Reduces an assigned role to a value key of scope entity type, scope target id and role id, so
 * data-class equality and hashing compare assignments by content.
 */
package jetbrains.youtrack.security.cache

import jetbrains.charisma.persistent.usages.getLocalId
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdGlobalScope
import jetbrains.youtrack.core.persistent.user.XdOrganizationScope
import jetbrains.youtrack.core.persistent.user.XdProjectScope

data class AssignedRoleHandle(val scopeType: Int, val scopeId: Long, val roleId: Long) {

    companion object {
        fun getHandle(role: XdAssignedRole) =
                with(role) {
                    val scope = role.scope
                    // A global scope uses its own local id, while project and organization scopes
                    // use the target's local id. Two distinct scope entities of the same type
                    // pointing at project 7 with role 3 therefore give equal handles.
                    AssignedRoleHandle(
                            scope.entityId.typeId,
                            when (scope) {
                                is XdGlobalScope -> scope.entityId.localId
                                is XdProjectScope -> scope.project.getLocalId()
                                is XdOrganizationScope -> scope.organization.getLocalId()
                                else -> throw IllegalArgumentException("Unknown scope type $scope")
                            },
                            role.role.getLocalId()
                    )
                }
    }
}
