package jetbrains.youtrack.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.l10n.getLocalizer
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.cache.Handler
import jetbrains.youtrack.persistent.security.SecurityService
import jetbrains.youtrack.security.cache.AllProjectsCache
import jetbrains.youtrack.security.cache.LocalIdCache
import jetbrains.youtrack.security.cache.PermissionCacheImpl
import kotlinx.dnq.query.contains
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

/**
 * Answers permission and role questions by asking permissionCache about a user and a permission or
 * role, then turns the local ids it returns into projects or organizations through localIdCache
 * and allProjectsCache.
 */
@LocalScoped
@Service
class HubSecurity : BaseSecurity() {
    /**
     * Volatile so that a thread other than the one calling init sees the change; this class only
     * ever sets it to true.
     */
    @Volatile
    var initComplete = false
        private set

    @Autowired
    override lateinit var securityService: SecurityService

    @Autowired
    lateinit var permissionCache: PermissionCacheImpl

    @Autowired
    private lateinit var allProjectsCache: AllProjectsCache

    @Autowired
    private lateinit var localIdCache: LocalIdCache

    fun init() {
        initComplete = true
    }

    /**
     * Resolves the user to a cache handle and defers to the Handler overload, so both give the
     * same result.
     */
    override fun getProjects(user: XdUser, permission: Permission, includeArchived: Boolean): Set<XdProject> =
        getProjects(permissionCache.getUserHandle(user), permission, includeArchived)

    /**
     * Stops at the first group the user belongs to; an empty groups yields false.
     */
    override fun hasAnyGroup(user: XdUser, groups: Iterable<Entity>): Boolean =
        groups.any { user.groups.contains(it) }

    /**
     * Global access wins over per-project grants and returns every project from allProjectsCache.
     * Otherwise the ids are mapped with sorted set to true, so the LinkedHashSet keeps the order
     * of accessibleProjects. An IllegalStateException from the cache is not caught here.
     */
    fun getProjects(userHandler: Handler, permission: Permission, includeArchived: Boolean): Set<XdProject> {
        val query = permissionCache.user(userHandler).withPermission(permission)
        return when {
            query.canAccessGlobal() -> allProjectsCache.getAllProjectsSorted(includeArchived)
            else -> {
                query.accessibleProjects.mapToYouTrackProjects(includeArchived, true)
            }
        }
    }

    /**
     * Organization ids that localIdCache cannot resolve are dropped by mapNotNull. An
     * IllegalStateException from the cache is logged and turned into an empty list.
     */
    override fun getOrganizationsUnordered(user: XdUser, permission: Permission): Iterable<XdOrganization> {
        return try {
            permissionCache.user(user).withPermission(permission)
                .accessibleOrganizationsUnordered.mapNotNull { localIdCache.getOrganization(it) }
        } catch (e: IllegalStateException) {
            logger.warn("Failed to fetch accessible organisations for user ${user.login}", e)
            emptyList()
        }
    }

    /**
     * With global access this still returns the sorted all-projects set. An IllegalStateException
     * is logged and turned into an empty set.
     */
    override fun getProjectsUnordered(user: XdUser, permission: Permission, includeArchived: Boolean): Set<XdProject> {
        return try {
            val query = permissionCache.user(user).withPermission(permission)
            when {
                query.canAccessGlobal() -> allProjectsCache.getAllProjectsSorted(includeArchived)
                else -> {
                    query.accessibleProjectsUnordered.mapToYouTrackProjects(includeArchived)
                }
            }
        } catch (e: IllegalStateException) {
            logger.warn("Failed to fetch accessible projects for user ${user.login}", e)
            emptySet()
        }
    }

    /**
     * Skips ids that localIdCache cannot resolve, removed projects, and archived ones unless
     * withArchived is set. For example, with ids {3, 7}, project 7 archived and withArchived
     * false, the result is only project 3. The set's initial capacity is projectCount.
     */
    private fun Set<Long>.mapToYouTrackProjects(withArchived: Boolean, sorted: Boolean = false): Set<XdProject> {
        val result : MutableSet<XdProject> =
            if (sorted) LinkedHashSet(allProjectsCache.projectCount) else HashSet(allProjectsCache.projectCount)
        for (localProjectId in this) {
            val project = localIdCache.getProject(localProjectId)
            if (project != null && !project.isRemoved && (withArchived || !project.archived))
                result.add(project)
        }
        return result
    }

    override fun hasPermission(user: XdUser, permission: Permission): Boolean =
        permissionCache.user(user).withPermission(permission).canAccess()

    override fun hasPermissionInGlobalProject(user: XdUser, permission: Permission): Boolean =
        permissionCache.user(user).withPermission(permission).canAccessGlobal()

    /**
     * The archived check runs first, so an archived project gives false without querying
     * permissionCache.
     */
    override fun hasPermission(user: XdUser, permission: Permission, project: XdProject): Boolean =
        !allProjectsCache.archived.contains(project) &&
                permissionCache.user(user).withPermission(permission).toProject(project).canAccess()

    override fun hasRole(user: XdUser, role: XdRole): Boolean =
        permissionCache.user(user).withRole(role).canAccess()

    /**
     * Unlike the project overload of hasPermission, this does not reject archived projects.
     */
    override fun hasRole(user: XdUser, project: XdProject, role: XdRole): Boolean =
        permissionCache.user(user).withRole(role).toProject(project).canAccess()

    /**
     * The localized flag picks between the localizer message and fixed English text.
     */
    override fun getImplementationName(localized: Boolean): String {
        return if (localized) getLocalizer().localizedMsg("HubSecurityImpl.Hub_permission_management") else "Hub permission management"
    }

    /**
     * Supplies the logger used by the catch blocks above.
     */
    companion object : KLogging()
}
