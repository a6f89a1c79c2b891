/*
 * Watches committed changes in the entity store and turns each flush into at most one
 * permission-cache invalidation job. Once registered with the store, flushed walks the changed
 * entities and routes additions, updates and removals to one handler per change type. Each handler
 * asks a shared PermissionCacheInvalidationJobBuilder to recalculate the projects, fields, user
 * tree, query or permissions caches. The choice depends on the entity type and, for updates, on
 * which links or properties changed. invalidateAll skips this path and runs a full invalidation
 * job directly.
 */
package jetbrains.youtrack.security.invalidation

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.TransientStoreSessionListener
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.OnApplicationState
import jetbrains.youtrack.api.security.SecurityCacheInvalidator
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.scheduledForRemoval
import jetbrains.youtrack.security.cache.PermissionCacheImpl
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.toXd
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.getEntityType
import org.springframework.stereotype.Component

@Component
open class PermissionCacheInvalidationListener : TransientStoreSessionListener, AppLifecycleListener, SecurityCacheInvalidator {
    /**
     * Database names of the XdUser links whose change affects permissions, plus the literal
     * "helpdeskProjects" link name; these names are resolved once, when the listener is
     * constructed.
     */
    private val userLinks: Set<String> = listOf(XdUser::groups, XdUser::grantedRoles, XdUser::type).map { it.getDBName(getEntityType<XdUser>()) }
        .plus("helpdeskProjects")
        .toSet()
    /**
     * Two-factor flags are stored as properties rather than links, so processUpdate checks them
     * against changedProperties instead of changedLinks.
     */
    private val userProperties: Set<String> = listOf(XdUser::hasTwoFactorAuthentication, XdUser::requireTwoFactorAuthentication).map { it.getDBName(getEntityType<XdUser>()) }.toSet()
    private val groupLinks: Set<String> = listOf(XdUserGroup::grantedRoles).map { it.getDBName(getEntityType<XdUserGroup>()) }.toSet()
    private val userRoleLinks: Set<String> =
        listOf(XdAssignedRole::scope, XdAssignedRole::role).map { it.getDBName(getEntityType<XdAssignedRole>()) }.toSet()
    /**
     * Used only by processRemove as a catch-all for removals. Because its when branches are
     * checked in order, XdProject and XdUser never reach this set there.
     */
    private val relevantEntityTypes: Set<String> = listOf(
        XdProject, XdUser, XdUserGroup, XdRole, XdAssignedRole, XdProject, XdOrganization
    ).map { it.entityType }.toSet()

    /**
     * Looks the cache up by bean name on every call instead of holding it in a field; the cast
     * throws if that bean is not a PermissionCacheImpl.
     */
    private fun getPermissionCache() = ServiceLocator.getBean("permissionCache") as PermissionCacheImpl

    /**
     * Left empty: invalidation is driven only from flushed, after changes are written.
     */
    override fun afterConstraintsFail(session: TransientStoreSession, exceptions: Set<DataIntegrityViolationException>) {

    }

    override fun beforeFlushBeforeConstraints(session: TransientStoreSession, changedEntities: MutableSet<TransientEntityChange>) {
    }

    /**
     * A fresh builder per flush collects the requests from every change, so one flush yields at
     * most one job, however many entities changed.
     */
    override fun flushed(session: TransientStoreSession, changedEntities: MutableSet<TransientEntityChange>) {
        val builder = PermissionCacheInvalidationJobBuilder(getPermissionCache())
        for (change in changedEntities) {
            when (change.changeType) {
                EntityChangeType.ADD -> processAdd(builder, change)
                EntityChangeType.REMOVE -> processRemove(builder, change)
                EntityChangeType.UPDATE -> processUpdate(builder, change)
                else -> {}
            }
        }
        // A null result means there is nothing to submit. Otherwise the job runs exclusively
        // within its own exclusion group.
        builder.build()?.let {
            // permissionCacheCalculator is not a member declared in this class.
            permissionCacheCalculator.submitExclusively(it, it.exclusionGroup)
        }
    }

    private fun processAdd(builder: PermissionCacheInvalidationJobBuilder, change: TransientEntityChange) {
        val entity = change.transientEntity
        val entityType = entity.type
        // Each branch that matches falls through to withReason at the end. Only the unrelated-type
        // case returns early and records no reason.
        when (entityType) {
            XdProject.entityType -> {
                builder.recalculateProjectsCache()
                val entityXd = entity.toXd<XdProject>()
                builder.recalculateUserTree(entityXd)
                // Helpdesk projects also need the permissions cache, not just the project list and
                // user tree.
                if (entityXd.type == XdProjectType.HELPDESK) {
                    builder.recalculatePermissionsCache()
                }
            }
            XdUser.entityType -> {
                entity.toXd<XdUser>().let { user ->
                    builder.recalculateFieldsCache(user)
                    builder.recalculateUserTree(user)
                }
            }
            XdUserGroup.entityType -> {
                builder.recalculateFieldsCache(entity.toXd<XdUserGroup>())
            }
            XdAssignedRole.entityType -> {
                val entityXd = entity.toXd<XdAssignedRole>()
                // A role assigned to a group or other non-user holder can affect many users, so
                // the whole permissions cache is recalculated. A role assigned directly to a user
                // only refreshes the query cache.
                if (entityXd.holder !is XdUser) {
                    builder.recalculatePermissionsCache()
                } else {
                    builder.recalculateQueryCache()
                }
            }
            XdUsersBundle.entityType -> builder.recalculateAllFieldsCache()
            XdOrganization.entityType -> {
                builder.recalculateUserTree(entity.toXd<XdOrganization>())
            }
            else -> if (isProjectField(entityType)) {
                builder.recalculateAllFieldsCache()
                builder.recalculateFieldsCache()
            } else {
                return
            }
        }
        builder.withReason("$entityType added")
    }

    private fun processUpdate(builder: PermissionCacheInvalidationJobBuilder, change: TransientEntityChange) {
        val entity = change.transientEntity
        val entityType = entity.type
        // need to additionally check if change.changedLinksDetailed is null
        val changedLinks = change.changedLinksDetailed?.keys ?: emptySet()
        val changedProperties = change.changedProperties ?: emptySet()
        // Stays null for XdUsersBundle, XdCustomFieldPrototype and updates that touch no watched
        // link or property, so those requests carry no reason.
        var reason: String? = null
        when (entityType) {
            XdUser.entityType -> {
                // Any one matching link or property is enough. For example, changing only
                // requireTwoFactorAuthentication still triggers the full user refresh below.
                if (userLinks.any { changedLinks.contains(it) } || userProperties.any { changedProperties.contains(it) }) {
                    entity.toXd<XdUser>().let { user ->
                        builder.invalidateUserHandle(user)
                        builder.recalculateFieldsCache(user)
                        builder.recalculateUserTree(user)
                        builder.recalculateQueryCache()
                    }
                    reason = "$entityType.groups/roles/type update"
                }
            }
            XdUserGroup.entityType -> {
                if (groupLinks.any { changedLinks.contains(it) }) {
                    entity.toXd<XdUserGroup>().let { group ->
                        builder.recalculateFieldsCache(group)
                        builder.recalculateUserTree(group)
                        builder.recalculatePermissionsCache()
                    }
                    reason = "Update permission cache on $entityType.roles update"
                }
            }
            XdAssignedRole.entityType -> {
                if (userRoleLinks.any { changedLinks.contains(it) }) {
                    builder.recalculateFieldsCache()
                    builder.recalculateUserTree()
                    builder.recalculatePermissionsCache()
                    reason = "Update permission cache on $entityType.projects/organizations/role update"
                }
            }
            XdRole.entityType -> {
                if (changedProperties.contains("permissionIds")) {
                    builder.recalculateFieldsCache()
                    builder.recalculateUserTree()
                    builder.recalculatePermissionsCache()
                    reason = "Update permission cache on $entityType.permissions update"
                }
            }
            XdProject.entityType -> {
                val project = entity.toXd<XdProject>()
                // The project's name and archived flag both refresh the project list. Archiving
                // also rebuilds the user tree for that project, unless the project is already
                // scheduled for removal.
                val archivedUpdated = changedProperties.contains(XdProject::archived.getDBName(getEntityType<XdProject>()))
                if (changedProperties.contains(XdProject::name.getDBName(getEntityType<XdProject>()))) builder.recalculateProjectsCache()
                if (archivedUpdated) {
                    builder.recalculateProjectsCache()
                    if (!project.scheduledForRemoval) {
                        builder.recalculateUserTree(project)
                    }
                }
                // Archiving, a changed type, organization link or restricted flag can each change
                // who may see the project, so fields and permissions are recalculated.
                if (archivedUpdated || changedLinks.contains(XdProject::type.getDBName(getEntityType<XdProject>()))
                    || changedLinks.contains(XdProject::organization.getDBName(getEntityType<XdProject>()))
                    || changedProperties.contains(XdProject::restricted.getDBName(getEntityType<XdProject>()))
                ) {
                    builder.recalculateFieldsCache()
                    builder.recalculatePermissionsCache()
                    reason = "Update permission cache on $entityType.type/organization/archived update"
                }
            }
            XdUsersBundle.entityType -> {
                // The else-if order gives containsAllUsersGroup priority. Only that property also
                // refreshes the per-entity fields cache; group or individual link changes refresh
                // only the all-fields cache.
                if (changedProperties.contains(XdUsersBundle::containsAllUsersGroup.getDBName(getEntityType<XdUsersBundle>()))) {
                    builder.recalculateAllFieldsCache()
                    builder.recalculateFieldsCache()
                } else if (changedLinks.contains(XdUsersBundle::groups.getDBName(getEntityType<XdUsersBundle>()))) {
                    builder.recalculateAllFieldsCache()
                } else if (changedLinks.contains(XdUsersBundle::individuals.getDBName(getEntityType<XdUsersBundle>()))) {
                    builder.recalculateAllFieldsCache()
                }
            }
            XdCustomFieldPrototype.entityType -> {
                builder.recalculateFieldsCache()
                builder.recalculateAllFieldsCache()
            }
        }
        reason?.let { builder.withReason(it) }
        // Runs after the when for every update, whatever the branch above, because project field
        // type names never match one of those branches.
        if (isProjectField(entityType)) {
            builder.recalculateAllFieldsCache()
            builder.recalculateFieldsCache()
        }
    }

    private fun processRemove(builder: PermissionCacheInvalidationJobBuilder, change: TransientEntityChange) {
        val entity = change.transientEntity
        val entityType = entity.type
        // Branch order matters: removing a user only refreshes the query cache, even though XdUser
        // is also listed in relevantEntityTypes. Removals never record a reason.
        when (entityType) {
            XdProject.entityType -> {
                builder.recalculateProjectsCache()
                builder.recalculatePermissionsCache()
            }
            XdUser.entityType -> {
                builder.recalculateQueryCache()
            }
            in relevantEntityTypes -> builder.recalculatePermissionsCache()
            else -> if (isProjectField(entityType)) {
                builder.recalculateAllFieldsCache()
                builder.recalculateFieldsCache()
            }
        }
    }

    /**
     * A plain suffix check on the entity type name. Any type whose name ends this way is treated
     * as a project field.
     */
    private fun isProjectField(entityType: String): Boolean = entityType.endsWith("ProjectCustomField")

    /**
     * The listener is attached to the store only when the application reaches this state, so
     * flushes before that point trigger no invalidation.
     */
    @OnApplicationState(ApplicationState.LOCALIZATION_SERVICE_INITIALIZED)
    fun changed() {
        transientEntityStore.addListener(this)
    }

    override fun invalidateAll() {
        // Unlike flushed, this calls execute on the job directly rather than submitting it through
        // submitExclusively.
        PermissionCacheInvalidationJobBuilder.invalidateAllJob().execute()
    }
}
