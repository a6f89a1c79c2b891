/*
 * Answers which project custom fields and prototypes a user may read or write: all of them, those
 * for one bundle, or those for one prototype. Each public query first asks the shared `data`
 * snapshot for the user's precomputed permission sets. When there is no snapshot, or no entry for
 * the user, it computes the fields from the store through doGetPermittedProjectCustomFields, whose
 * result is cached in the current transaction. Subclasses supply only getProjectsForPermission,
 * which maps a permission name to the projects where the user holds it. Query results then drop
 * removed entities unless the caller asks to keep them.
 */
package jetbrains.youtrack.security.cfpc

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil
import java.util.LinkedHashSet
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.customfields.security.CustomFieldsSecurity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.kotlin.notNull
import jetbrains.exodus.query.IterableDecorator
import jetbrains.youtrack.core.persistent.getCachedValue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.persistentEntityStore
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.IssueFieldAccess
import jetbrains.youtrack.core.security.Security.CustomFieldsAccess
import jetbrains.youtrack.security.cache.PermissionCacheImpl
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryEntities
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.findById
import org.springframework.beans.factory.annotation.Autowired

abstract class BaseUserPermissionsCache : CustomFieldsSecurity {
    @Autowired
    lateinit var permissionCacheImpl: PermissionCacheImpl

    /**
     * Volatile, so a snapshot set through the protected setter is seen by other threads at once;
     * while it is null, every query uses the store fallback.
     */
    @Volatile
    var data: PermissionsCacheData? = null
        protected set

    /**
     * Returns null both when there is no snapshot and when the snapshot gives nothing for this
     * user; callers treat the two cases the same and fall back to the store.
     */
    private fun getPermissionData(user: XdUser): BasePermissionsData? {
        return this.data?.getPermissionsData(user, permissionCacheImpl)
    }

    /**
     * The fallback unions the result of this over every permission name it is given, so it is
     * called once per name.
     */
    abstract protected fun getProjectsForPermission(user: XdUser, permissionName: String): XdQuery<XdProject>

    private fun doGetPermittedProjectCustomFields(user: XdUser, sorted: Boolean, read: Boolean, permissionNames: Set<String>): XdQuery<XdProjectCustomField> {
        val txn = persistentEntityStore.currentTransaction
        // The cache key holds the user, both flags and the permission names, so a call with a
        // narrower permission set, as for a single prototype, gets its own entry rather than
        // reusing the full result.
        return txn.getCachedValue({CacheResultCacheKey(user, sorted, read, permissionNames)}, {
            if (permissionNames.isEmpty()) {
                XdProjectCustomField.emptyQuery()
            } else {
                // LinkedHashSet keeps one copy of each project; e.g. permissions A and B that both
                // grant project P leave P in the set once.
                val projectsForPermissions = LinkedHashSet<XdProject>()
                for (permissionName in permissionNames) {
                    projectsForPermissions.addAll(getProjectsForPermission(user, permissionName).asSequence())
                }
                // If no permission name grants any project, no field can pass the filter, so the
                // scan of all fields is skipped.
                if (projectsForPermissions.isEmpty()) XdProjectCustomField.emptyQuery() else {
                    // Keeps a field when its own read or write permission name is one of the given
                    // names and its project is among the collected ones; both lookups use the
                    // transaction-cached extension functions below, since every project custom
                    // field is visited.
                    val permittedFields: List<XdProjectCustomField> = XdProjectCustomField.all().asIterable()
                            .filter({pcf ->
                                permissionNames.contains(if (read) pcf.getReadPermissionName(txn) else pcf.getWritePermissionName(txn))
                                        && projectsForPermissions.contains(pcf.getProject(txn))
                            })
                    // Sorts by the field's own ordinal when its project has fieldsSorted,
                    // otherwise by the prototype's ordinal; e.g. fields with ordinals 2 and 0 in
                    // such a project come out 0 then 2, and sortedBy is stable, so ties keep scan
                    // order.
                    if (!sorted) permittedFields.toQuery(XdProjectCustomField) else permittedFields.sortedBy({pcf ->
                        if (pcf.getProject(txn).fieldsSorted) pcf.ordinal else pcf.prototype.ordinal
                    }).toQuery(XdProjectCustomField)
                }
            }
        }).notNull
    }

    protected fun doGetPermittedProjectCustomFields(user: XdUser, bundle: XdBundle<*>, sorted: Boolean, read: Boolean): XdQuery<XdProjectCustomField> {
        // Narrows the full permitted set to fields that use the given bundle, by intersecting it
        // with the bundle's projectFieldUsages.
        return this.doGetPermittedProjectCustomFields(user, sorted, read).intersect(bundle.projectFieldUsages)
    }

    protected fun doGetPermittedProjectCustomFields(user: XdUser, sorted: Boolean, read: Boolean): XdQuery<XdProjectCustomField> {
        // Permission names are gathered from every project custom field and cached under a key
        // ending in the read flag, so read and write sets are kept apart; the !! fails if the
        // cache returns null.
        val permissions = getCachedValue("doGetPermittedProjectCustomFields" + read, {
            getPermissionSet(XdProjectCustomField.all().toList(), read)
        })!!
        return this.doGetPermittedProjectCustomFields(user, sorted, read, permissions)
    }

    // Builds a query over the given entities; an empty collection gives an empty query
    private fun <T : XdEntity> Iterable<T?>.toQuery(type: XdEntityType<T>): XdQuery<T> =
            if (this is Collection<*> && isEmpty()) type.emptyQuery()
            else type.all().query(IterableDecorator(filterNotNull().map { it.entity }))

    /**
     * With removed true the query passes through unchanged; otherwise entities that
     * TransientStoreUtil reports as removed are dropped from the underlying entity iterable.
     */
    private inline fun <T : XdEntity> XdQuery<T>.filterRemoved(removed: Boolean): XdQuery<T> =
            if (removed) this else entityType.queryEntities(entityIterable.filter { !TransientStoreUtil.isRemoved(it) })

    override fun getPermittedProjectCustomFields(user: XdUser, access: CustomFieldsAccess): XdQuery<XdProjectCustomField> {
        val permissionData = getPermissionData(user)
        // On the snapshot path the precomputed set is turned into a query, and access.sorted is
        // not passed on; only the store path applies sorting.
        val query = if (permissionData == null) {
            doGetPermittedProjectCustomFields(user, access.sorted, access.read)
        } else {
            if (access.read) {
                permissionData.getReadPermittedCustomFieldEntities()
            } else {
                permissionData.getWritePermittedCustomFieldEntities()
            }.toQuery(XdProjectCustomField)
        }
        return query.filterRemoved(access.removed)
    }

    override fun getPermittedProjectCustomFieldSet(user: XdUser, access: CustomFieldsAccess): Set<XdProjectCustomField> {
        // Unlike the query methods, this has no store fallback: without snapshot data it returns
        // an empty set, and the removed flag is not applied.
        val permissionData = getPermissionData(user) ?: return setOf()
        return if (access.read) permissionData.getReadPermittedCustomFieldEntities() else permissionData.getWritePermittedCustomFieldEntities()
    }

    override fun getPermittedCustomFieldPrototypes(user: XdUser, access: CustomFieldsAccess): XdQuery<XdCustomFieldPrototype> {
        val permissionData = getPermissionData(user)
        val query = if (permissionData == null) {
            // mapDistinct reduces the permitted fields to their prototypes, giving one entry per
            // prototype however many projects use it.
            doGetPermittedProjectCustomFields(user, access.sorted, access.read)
                    .mapDistinct(XdProjectCustomField::prototype)
        } else {
            if (access.read) {
                permissionData.getReadPermittedCustomFieldPrototypes()
            } else {
                permissionData.getWritePermittedCustomFieldPrototypes()
            }.toQuery(XdCustomFieldPrototype)
        }
        return query.filterRemoved(access.removed)
    }

    override fun getPermittedProjectCustomFields(user: XdUser,
                                                 bundleId: EntityId,
                                                 access: CustomFieldsAccess): XdQuery<XdProjectCustomField> {
        val permissionData = getPermissionData(user)
        val query = if (permissionData == null) {
            doGetPermittedProjectCustomFields(
                    user,
                    XdBundle.findById(bundleId.toString()),
                    access.sorted,
                    access.read)
        } else {
            if (access.read) {
                permissionData.getBundleReadPermittedCustomFields(bundleId)
            } else {
                permissionData.getBundleWritePermittedCustomFields(bundleId)
            }.toQuery(XdProjectCustomField)
        }
        return query.filterRemoved(access.removed)
    }

    override fun getPermittedCustomFieldPrototypes(user: XdUser,
                                                   bundle: XdBundle<*>,
                                                   access: CustomFieldsAccess): XdQuery<XdCustomFieldPrototype> {
        val permissionData = getPermissionData(user)
        val query = if (permissionData == null) {
            doGetPermittedProjectCustomFields(user, bundle, access.sorted, access.read).mapDistinct(XdProjectCustomField::prototype)
        } else {
            if (access.read) {
                permissionData.getBundleReadPermittedCustomFieldPrototypes(bundle.entityId)
            } else {
                permissionData.getBundleWritePermittedCustomFieldPrototypes(bundle.entityId)
            }.toQuery(XdCustomFieldPrototype)
        }
        return query.filterRemoved(access.removed)
    }

    override fun getPermittedAllUsersBundleProjectCustomFields(user: XdUser): Set<XdProjectCustomField> {
        val permissionData = getPermissionData(user)
        return if (permissionData == null) {
            // The fallback takes unsorted read-permitted fields and keeps those whose bundle is a
            // users bundle containing the all-users group; any other bundle type counts as false.
            this.doGetPermittedProjectCustomFields(user, false, true)
                    .asSequence().filter { pcf -> (pcf.bundle as? XdUsersBundle)?.containsAllUsersGroup ?: false }.toSet()
        } else {
            permissionData.getReadPermittedAllUsersProjectFields()
        }
    }

    override fun getProjectsToReadOperations(user: XdUser, prototype: XdCustomFieldPrototype): Map<XdProject, IssueFieldAccess> {
        val permissionData = getPermissionData(user)
        if (permissionData != null) {
            return permissionData.getProjectsToReadOperation(prototype)
        } else {
            val txn = persistentEntityStore.currentTransaction
            // Each permitted field's project maps to that field's access; if two permitted fields
            // of the prototype share a project, the one seen later replaces the earlier one.
            val permitted = getPermittedProjectCustomFields(user, CustomFieldsAccess.UNSORTED_READ, prototype)
            val result = HashMap<XdProject, IssueFieldAccess>()
            for (pcf in permitted.asSequence()) {
                result.put(pcf.getProject(txn), pcf.access)
            }
            return result
        }
    }

    override fun getProjectsToWriteOperations(user: XdUser, prototype: XdCustomFieldPrototype): Map<XdProject, IssueFieldAccess> {
        val permissionData = getPermissionData(user)
        if (permissionData != null) {
            return permissionData.getProjectsToWriteOperation(prototype)
        } else {
            val txn = persistentEntityStore.currentTransaction
            // Same as the read variant but with UNSORTED_WRITE, so the map reflects write
            // permissions.
            val permitted = getPermittedProjectCustomFields(user, CustomFieldsAccess.UNSORTED_WRITE, prototype)
            val result = HashMap<XdProject, IssueFieldAccess>()
            for (pcf in permitted.asSequence()) {
                result.put(pcf.getProject(txn), pcf.access)
            }
            return result
        }
    }

    override fun getPermittedProjectCustomFields(
            user: XdUser, access: CustomFieldsAccess, prototype: XdCustomFieldPrototype): XdQuery<XdProjectCustomField> {
        val permissionData = getPermissionData(user)
        val query = if (permissionData == null) {
            // Permission names come only from this prototype's instances, so projects are looked
            // up just for those names; the result is then restricted to this prototype, since
            // fields of other prototypes may share a permission name.
            val permissions = getPermissionSet(prototype.instances.asIterable(), access.read)
            this.doGetPermittedProjectCustomFields(user, access.sorted, access.read, permissions)
                    .query(XdProjectCustomField::prototype eq prototype)
        } else {
            val projectFields = if (access.read) {
                permissionData.getReadPermittedCustomFields(prototype)
            } else {
                permissionData.getWritePermittedCustomFields(prototype)
            }
            // An empty snapshot set returns the empty query at once and skips filterRemoved, which
            // would have nothing to drop.
            if (projectFields.isEmpty()) {
                return XdProjectCustomField.emptyQuery()
            } else {
                projectFields.toQuery(XdProjectCustomField)
            }
        }
        return query.filterRemoved(access.removed)
    }


    companion object {
        /**
         * Collects the distinct read or write permission names of the given fields in first-seen
         * order; e.g. three fields named X, Y, X give {X, Y}.
         */
        internal fun getPermissionSet(instance: Iterable<XdProjectCustomField>, read: Boolean): Set<String> {
            val txn = persistentEntityStore.currentTransaction
            val result = LinkedHashSet<String>()
            for (pcf in instance) {
                if (read) result.add(pcf.getReadPermissionName(txn)) else result.add(pcf.getWritePermissionName(txn))
            }
            return result
        }
    }
}

/**
 * Caches the field's read permission name per transaction under its entity id, so repeated scans
 * in one transaction do not reload it; the write and project helpers below follow the same pattern
 * with their own cache type.
 */
internal fun XdProjectCustomField.getReadPermissionName(txn: PersistentStoreTransaction): String =
        getCachedValue(txn, { TxnCacheKey(TxnCacheType.READ_PERMISSION, this.entityId) }) { this.readPermissionName }.notNull

internal fun XdProjectCustomField.getWritePermissionName(txn: PersistentStoreTransaction): String =
        getCachedValue(txn, { TxnCacheKey(TxnCacheType.WRITE_PERMISSION, this.entityId) }) { this.writePermissionName }.notNull

/**
 * Project lookups are cached too, since the fallback filter, the sorting and the read and write
 * operation maps all ask for them.
 */
internal fun XdProjectCustomField.getProject(txn: PersistentStoreTransaction): XdProject =
        getCachedValue(txn, { TxnCacheKey(TxnCacheType.PROJECT, this.entityId) }) { this.project }.notNull

/**
 * Equal sizes plus every element of right being in left means both sets hold the same elements;
 * e.g. {a,b} and {b,a} are equal, while {a,b} and {a,c} fail on c.
 */
internal fun setsAreEqual(left: Set<*>, right: Set<*>) = left.size == right.size && right.all { left.contains(it) }
