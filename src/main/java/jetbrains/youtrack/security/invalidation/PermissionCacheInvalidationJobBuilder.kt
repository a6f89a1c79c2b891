/*
 * Gathers cache invalidation requests through chained calls and turns them into one job of ordered
 * tasks plus the collected reasons. Each adder returns the builder and only records flags or sets;
 * nothing runs until build(). A full-recalculation flag overrides the matching partial sets: once
 * it is set, the partial adders stop collecting, and build() picks the full task. build() returns
 * null when no request was recorded.
 */
package jetbrains.youtrack.security.invalidation

import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.security.cache.PermissionCacheImpl
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.size

class PermissionCacheInvalidationJobBuilder(private val permissionCache: PermissionCacheImpl) {

    /**
     * Passed to the job as collected; duplicates are kept.
     */
    private val reasons = mutableListOf<String>()

    private var invalidateProjects = false
    private var recalculatePermissions = false
    private var recalculateQueryCache = false

    private var recalculateAllFields = false
    private var recalculateFields = false
    /**
     * Stays null until the first per-user fields request. An empty set is possible (a group with
     * no users) and then yields no task.
     */
    private var recalculateFieldsForUsers: MutableSet<XdUser>? = null

    /**
     * Null means nothing was requested. Any non-null set, even an empty one from a group with no
     * users, makes build() add a PartialInvalidateUserTree.
     */
    private var userTreeOrganizations: MutableSet<XdOrganization>? = null
    private var userTreeProjects: MutableSet<XdProject>? = null
    private var userTreeUsers: MutableSet<XdUser>? = null
    private var userTreeRecalculate = false

    private val invalidateForUsers: MutableSet<XdUser> = hashSetOf()

    fun build(): PermissionCacheInvalidationJob? {
        val actions = mutableListOf<PermissionInvalidationTask>()
        if (invalidateProjects) {
            actions += InvalidateAllProjectsCache
        }
        if (recalculatePermissions) {
            actions += InvalidatePermissionCache
        }
        // The query cache task is added whenever projects or permissions are invalidated, even if
        // recalculateQueryCache() was never called.
        if (invalidateProjects || recalculatePermissions || recalculateQueryCache) {
            actions += InvalidateSecurityQueryCache
        }
        if (recalculateAllFields) {
            actions += InvalidateAllCustomFieldsCache
        }
        // A full field task replaces the partial one. recalculateAllFields is checked separately,
        // so both InvalidateAllCustomFieldsCache and a field task can appear in one job.
        if (recalculateFields) {
            actions += InvalidateCustomFieldsCache
        } else if (recalculateFieldsForUsers?.isEmpty() == false) {
            actions += PartialInvalidateCustomFieldsCache(recalculateFieldsForUsers?.asSequence() ?: emptySequence())
        }

        if (invalidateForUsers.isNotEmpty()) {
            actions += UpdateUserHandlers(invalidateForUsers, permissionCache)
        }

        // The full user tree task replaces the partial one. Null sets are passed on as null.
        if (userTreeRecalculate) {
            actions += InvalidateUserTree
        } else if (userTreeProjects != null || userTreeUsers != null || userTreeOrganizations != null) {
            actions += PartialInvalidateUserTree(userTreeUsers, userTreeProjects, userTreeOrganizations)
        }

        // Callers must handle null, which means there is nothing to invalidate.
        if (actions.isEmpty()) {
            return null
        }
        return PermissionCacheInvalidationJob(actions, reasons)
    }

    fun recalculateAllFieldsCache() = apply {
        recalculateAllFields = true
    }

    fun recalculateProjectsCache() = apply {
        invalidateProjects = true
    }

    fun recalculateFieldsCache() = apply {
        recalculateFields = true
    }

    /**
     * A group of 3000 users, or the all-users group, switches to full recalculation. A group of 10
     * adds its 10 users to the per-user set. Once the full flag is set, further calls do nothing.
     */
    fun recalculateFieldsCache(group: XdUserGroup) = apply {
        if (!recalculateFields) {
            if (group.allUsersGroup || group.users.size() > 2500) {
                recalculateFields = true
            } else {
                val set: MutableSet<XdUser> = recalculateFieldsForUsers ?: mutableSetOf()
                recalculateFieldsForUsers = set
                group.users.asSequence().toCollection(set)
            }
        }
    }

    /**
     * Has no effect once full field recalculation is already requested.
     */
    fun recalculateFieldsCache(user: XdUser) = apply {
        if (!recalculateFields) {
            val set: MutableSet<XdUser> = recalculateFieldsForUsers ?: mutableSetOf()
            recalculateFieldsForUsers = set
            set += user
        }
    }

    fun recalculateQueryCache() = apply {
        recalculateQueryCache = true
    }

    fun recalculatePermissionsCache() = apply {
        recalculatePermissions = true
    }

    fun recalculateUserTree() = apply {
        userTreeRecalculate = true
    }

    /**
     * Has no effect once a full user tree recalculation is requested. The set is created lazily on
     * the first call.
     */
    fun recalculateUserTree(user: XdUser) = apply {
        if (!userTreeRecalculate) {
            val set: MutableSet<XdUser> = userTreeUsers ?: hashSetOf()
            userTreeUsers = set
            set += user
        }
    }

    /**
     * Uses the same size rule as the group overload of recalculateFieldsCache: all-users or more
     * than 2500 members switches to a full user tree recalculation; otherwise the members are
     * added one by one.
     */
    fun recalculateUserTree(group: XdUserGroup) = apply {
        if (!userTreeRecalculate) {
            if (group.allUsersGroup || group.users.size() > 2500) {
                userTreeRecalculate = true
            } else {
                val set: MutableSet<XdUser> = userTreeUsers ?: hashSetOf()
                userTreeUsers = set
                group.users.asSequence().toCollection(set)
            }
        }
    }

    fun recalculateUserTree(project: XdProject) = apply {
        if (!userTreeRecalculate) {
            val set: MutableSet<XdProject> = userTreeProjects ?: hashSetOf()
            userTreeProjects = set
            set += project
        }
    }

    fun recalculateUserTree(organization: XdOrganization) = apply {
        if (!userTreeRecalculate) {
            val set: MutableSet<XdOrganization> = userTreeOrganizations ?: hashSetOf()
            userTreeOrganizations = set
            set += organization
        }
    }

    fun invalidateUserHandle(user: XdUser) = apply {
        invalidateForUsers += user
    }

    fun withReason(reason: String) = apply {
        reasons += reason
    }

    companion object {
        /**
         * A fixed job of five cache tasks with a single reason. It contains no user tree or user
         * handle tasks.
         */
        fun invalidateAllJob(): PermissionCacheInvalidationJob {
            return PermissionCacheInvalidationJob(listOf(
                    InvalidateAllProjectsCache,
                    InvalidatePermissionCache,
                    InvalidateAllCustomFieldsCache,
                    InvalidateCustomFieldsCache,
                    InvalidateSecurityQueryCache
            ), listOf("invalidate all"))
        }
    }
}
