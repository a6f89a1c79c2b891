/*
 * Builds a PermissionData for one principal by feeding a PermissionDataBuilder. calculate branches
 * on user type. Reporters get the reporter role on every unrestricted helpdesk project and on the
 * restricted helpdesk projects listed on the principal. Other users get the merged data of each of
 * their groups, plus each assigned role applied according to its scope. A failure while adding a
 * role is logged and skipped, so the rest of the calculation still completes.
 */
package jetbrains.youtrack.security.cache

import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdGlobalScope
import jetbrains.youtrack.core.persistent.user.XdOrganizationScope
import jetbrains.youtrack.core.persistent.user.XdProjectScope
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.security.cache.Handler
import jetbrains.charisma.persistent.usages.getLocalId
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import mu.KLogging

class PermissionCalculator(private val idCache: LocalIdCache, private val reporterRole: XdRole) {
    companion object : KLogging()


    fun calculate(principal: Handler, getGroupData: (XdUserGroup) -> PermissionData): PermissionData {
        return buildPermissionData {
            // The principal stores its type as a local id, so it is compared with the local id of
            // REPORTER.
            if (principal.userType == XdUserType.REPORTER.getLocalId()) {
                val visibleHelpdeskProjects = XdProject.query(
                    (XdProject::type eq XdProjectType.HELPDESK) and (XdProject::restricted eq false)
                ).toList()

                // A reporter with no helpdesk project to see skips the builder calls and gets
                // empty PermissionData.
                if (visibleHelpdeskProjects.isNotEmpty() || principal.restrictedHelpdeskProjectIds.isNotEmpty()) {
                    initReporterData(this, principal, visibleHelpdeskProjects)
                }

            } else {
                initPermissionsData(this, principal, getGroupData)
            }
        }
    }

    private fun initPermissionsData(
        builder: PermissionDataBuilder,
        principal: Handler, getGroupData: (XdUserGroup) -> PermissionData
    ) {
        // Ids that idCache cannot resolve are dropped by mapNotNull instead of failing. Each
        // group's data comes from the caller-supplied getGroupData.
        principal.groups.mapNotNull { idCache.getUserGroup(it.toLong()) }
            .forEach { builder.add(getGroupData(it)) }

        principal.assignedRoleIDs.mapNotNull { idCache.getUserRole(it.toLong()) }
            .forEach { builder.addUserRole(it) }
    }

    private fun initReporterData(
        builder: PermissionDataBuilder,
        principal: Handler, helpdeskProjects: List<XdProject>
    ) {
        val role = reporterRole

        val restrictedProjects = principal.restrictedHelpdeskProjectIds.mapNotNull { idCache.getProject(it.toLong()) }

        // Each project has its own try, so one failing project does not stop the role being
        // granted on the others.
        helpdeskProjects.plus(restrictedProjects).forEach { project ->
            try {
                builder.addRole(project, role)
            } catch (e: Exception) {
                logger.error(e) {
                    """Failed to reporter role to permission cache.
                       Project: ${project.shortName}-${project.xdId}
                       Role: ${role.name}-${role.xdId}
                       """.trimIndent()
                }
            }
        }
    }

    private fun PermissionDataBuilder.addUserRole(userRole: XdAssignedRole) {
        val role = userRole.role
        val scope = userRole.scope
        try {
            // A scope of any other type matches no branch and adds nothing.
            when {
                scope is XdProjectScope -> addRole(scope.project, role)
                scope is XdOrganizationScope -> addRole(scope.organization, role)
                // A global scope passes the whole assigned role to the builder, not only its
                // XdRole.
                scope is XdGlobalScope -> addGlobalRole(userRole)
            }
        } catch (e: Exception) {
            logger.error(e) {
                """
                    Failed to add user role to permission cache.
                    User role: ${userRole.xdId}
                    Scope: ${scope.xdId}
                    Role: ${userRole.role.xdId}
                    Owner: ${userRole.holder.xdId}
                    """.trimIndent()
            }
        }
    }

    /**
     * This has no try of its own; both callers wrap it and log any failure.
     */
    private fun PermissionDataBuilder.addRole(project: XdProject, role: XdRole) {
        addUserRole(project, role)
        role.permissions.toList().forEach { permission ->
            addProjectPermission(project, permission)
        }
    }

    /**
     * The role and its permissions are recorded at organization level, then granted again at
     * project level on every project of the organization. One try covers all of this, so a failure
     * partway through keeps the grants already added and skips the rest.
     */
    private fun PermissionDataBuilder.addRole(organization: XdOrganization, role: XdRole) {
        try {
            addOrganizationRole(organization, role)
            role.permissions.toList().forEach { permission ->
                addOrganizationPermission(organization, permission)
            }

            // grant organization role to all organization projects
            organization.projects.asSequence().forEach { project ->
                addUserRole(project, role)
                // grant organization role's project permissions
                role.permissions.toList().forEach { permission ->
                    addProjectPermission(project, permission)
                }
            }
        } catch (e: Exception) {
            logger.error(e) {
                """
                Failed to add organization role to permission cache.
                Organization: ${organization.xdId}
                Role: ${role.xdId}
                """.trimIndent()
            }
        }
    }
}
