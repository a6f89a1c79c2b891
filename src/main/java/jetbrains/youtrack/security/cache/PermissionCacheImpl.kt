/*
 * Caches computed PermissionData per user handle and per group local id, and answers
 * PermissionQuery objects built on top of that data. Lookups go through getOrCalculate, which
 * computes missing entries on demand. When a principal entity is known, the query also applies
 * that principal's allowed-permission filters. init rebuilds group data before user data, so user
 * calculations that consult groups see the new group map. Fields are reassigned as whole new maps
 * rather than cleared in place.
 */
package jetbrains.youtrack.security.cache

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

import jetbrains.charisma.persistent.usages.getLocalId
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.cache.Handler
import jetbrains.youtrack.core.security.cache.PermissionCache
import jetbrains.youtrack.core.security.cache.PermissionQuery

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asSequence

import mu.KLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@LocalScoped
@Component("permissionCache")
class PermissionCacheImpl : PermissionCache {
    companion object : KLogging()

    @Autowired
    @Qualifier("reporterRole")
    lateinit var reporterRole: XdRole

    @Autowired
    lateinit var permissionFilters: AllowedPermissionFilters

    @Autowired
    lateinit var idCache: LocalIdCache

    @Volatile
    var userPermissions = ConcurrentHashMap<Handler, PermissionData>()

    @Volatile
    private var groupPermissions = ConcurrentHashMap<Long, PermissionData>()

    @Volatile
    private var userHandles = ConcurrentHashMap<Long, Handler>()

    @Volatile
    private var projects: List<Long> = emptyList()

    @Autowired
    @Volatile
    private var projectIDComparator = ProjectIdByNameComparator()

    /**
     * Lazy so that construction waits for the injected idCache and reporterRole, which are not yet
     * set when the object is constructed.
     */
    private val permissionCalculator by lazy { PermissionCalculator(idCache, reporterRole) }

    fun user(handler: Handler): PermissionQuery = query(userPermissions, handler, null)

    override fun user(user: XdUser): PermissionQuery = query(userPermissions, getUserHandle(user), user)

    fun group(group: XdUserGroup): PermissionQuery = query(groupPermissions, group.getLocalId(), group)

    private fun getGroupHandle(group: XdUserGroup) = HandlerImpl(group)

    /**
     * With a null principal the key itself must be a Handler, because the cast below fails for any
     * other key type.
     */
    private fun <K> query(map: ConcurrentMap<K, PermissionData>, key: K, principal: XdEntity?): PermissionQuery {
        logger.trace { "Getting permissions for principal ${principal?.xdId ?: "user handler"}" }

        // Stays null without a principal, and then the predicate below answers true for every
        // permission.
        val allowedPermissionFilter = principal?.let { permissionFilters.getFilters(it) }
        val handler = when (principal) {
            null -> key as Handler
            is XdUser -> getUserHandle(principal)
            is XdUserGroup -> getGroupHandle(principal)
            else -> throw IllegalStateException("Unknown principal $principal")
        }
        return AuthorityHolderPermissionQuery(getOrCalculate(map, key, handler), projectIDComparator) {
            // A permission passes only if every filter allows it; an empty filter list also yields
            // true through all.
            allowedPermissionFilter?.all { filter -> filter.isPermissionAllowed(it) } ?: true
        }
    }

    fun hasPermission(query: PermissionQuery, permission: Permission, project: XdProject?): Boolean {
        val permissionQuery = query.withPermission(permission)
        // Non-global permissions skip this shortcut and are checked against a project scope.
        if (hasGlobalPermission(permissionQuery, permission)) return true

        val projectQuery = project?.let {
            // A null project, or a project that toProject cannot resolve, falls back to the global
            // project scope.
            permissionQuery.toProject(it) ?: permissionQuery.toGlobalProject()
        }
                ?: permissionQuery.toGlobalProject()

        return projectQuery.canAccess()
    }

    fun hasPermission(
            query: PermissionQuery,
            permission: Permission,
            organization: XdOrganization?,
    ): Boolean {
        val permissionQuery = query.withPermission(permission)
        if (hasGlobalPermission(permissionQuery, permission)) return true

        // Same flow as the project variant, but scoped to an organization when one is given.
        val projectQuery = organization?.let { permissionQuery.toOrganization(it) } ?: permissionQuery.toGlobalProject()

        return projectQuery.canAccess()
    }

    private fun hasGlobalPermission(permissionQuery: PermissionQuery, permission: Permission) =
            permission.isGlobal && permissionQuery.canAccess()

    override fun init() {
        val globalTime = System.nanoTime().toDouble()
        logger.info { "Start recalculating permissions cache" }

        try {
            //Allocate permission objects
            val newGroupPermissionsTemp = hashMapOf<Long, PermissionData>()
            val newUserPermissionsTemp = hashMapOf<Handler, PermissionData>()

            //Get projects
            val newProjects = arrayListOf<Long>()

            // The comparator keeps adding names across runs and is not cleared here.
            XdProject.all().asIterable().forEach {
                projectIDComparator.addProject(it.getLocalId(), it.name.lowercase())
                newProjects += it.getLocalId()
            }

            // Update groups
            XdUserGroup.all().asIterable().forEach { group ->
                newGroupPermissionsTemp[group.getLocalId()] = calculatePermissionsData(getGroupHandle(group))
            }

            // Carry over cached permissions of non-reporter user handles
            userHandles
                    .values
                    .filter { it.userType != XdUserType.REPORTER.getLocalId() }
                    .forEach { handle ->
                        userPermissions[handle]?.let { newUserPermissionsTemp[handle] = it }
                    }

            // Get users
            val handles = hashSetOf<Handler>()

            // Collected in a set, so users sharing a handle are calculated only once.
            XdUser.allUsers.asSequence().forEach { user ->
                handles += HandlerImpl.getHandler(user)
            }

            // Published before users are recalculated, so calculatePermissionsData reads and fills
            // the new group map.
            groupPermissions = ConcurrentHashMap(newGroupPermissionsTemp)

            for (handle in handles) {
                // Overwrites carried-over entries for current handles; carried entries whose
                // handle no user resolves to are kept unchanged.
                newUserPermissionsTemp[handle] = calculatePermissionsData(handle)
            }

            userPermissions = ConcurrentHashMap(newUserPermissionsTemp)

            logger.info {
                "Finish recalculating permissions cache in: ${(System.nanoTime() - globalTime) / 1_000_000_000}s, " +
                        "total user clusters: ${userPermissions.keys.size}"
            }

            // Only reached on success, so a cancelled run keeps the previous project list.
            projects = newProjects
        } catch (e: CancellationException) {
            logger.info {
                "Interrupt permissions cache calculation after: ${(System.nanoTime() - globalTime) / 1_000_000_000}s"
            }
        }
    }

    fun invalidateUserHandle(user: XdUser) {
        userHandles[user.getLocalId()] = HandlerImpl.getHandler(user)
    }

    fun getUserHandle(user: XdUser): Handler =
            userHandles.getOrPut(user.getLocalId()) {
                HandlerImpl.getHandler(user)
            }

    private fun <K> getOrCalculate(map: ConcurrentMap<K, PermissionData>, key: K, handler: Handler): PermissionData =
            map.getOrPut(key) { calculatePermissionsData(handler) }

    private fun calculatePermissionsData(handler: Handler): PermissionData =
            permissionCalculator.calculate(handler) { group -> getOrCalculate(groupPermissions, group.getLocalId(), getGroupHandle(group)) }
}
