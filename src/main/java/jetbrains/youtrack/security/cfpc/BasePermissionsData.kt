/*
 * Builds read and write permission indexes over project custom fields from a snapshot and exposes
 * them through getters keyed by prototype or bundle id. A subclass supplies the projects granted
 * each permission and decides group membership. calculateProjectCustomFields walks every field in
 * the snapshot, checks visibility, then write rights, then read rights, and files each allowed
 * field into every matching map and set. Project lookups are fetched at most once per permission
 * name in each run and kept in local maps. The getters hand back the stored read or write views.
 */
package jetbrains.youtrack.security.cfpc

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.exodus.core.dataStructures.hash.HashMap
import jetbrains.exodus.core.dataStructures.hash.HashSet
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.IssueFieldAccess
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.security.collections.RwPermissionMapOfMaps
import jetbrains.youtrack.security.collections.RwPermissionMapOfSets
import jetbrains.youtrack.security.collections.RwPermissionSet

public abstract class BasePermissionsData {
    /**
     * For each prototype, the project fields of that prototype that may be read, kept apart from
     * those that may be written.
     */
    private val prototypeToProjectField = RwPermissionMapOfSets<XdCustomFieldPrototype, XdProjectCustomField>()
    /**
     * For each prototype, the access level recorded per project, with separate read and write
     * maps.
     */
    private val projectToOperation = RwPermissionMapOfMaps<XdCustomFieldPrototype, XdProject, IssueFieldAccess>()
    private val bundlePermittedCustomFields = RwPermissionMapOfSets<EntityId, XdProjectCustomField>()
    private val bundlePermittedCustomFieldPrototypes = RwPermissionMapOfSets<EntityId, XdCustomFieldPrototype>()
    /**
     * Readable fields whose bundle is listed in the snapshot's allUserBundleIds; unlike the
     * others, it has no write side.
     */
    private val readPermittedAllUsersProjectFields = HashSet<XdProjectCustomField>()
    private val permittedProjectCustomFields = RwPermissionSet<XdProjectCustomField>()
    private val permittedCustomFieldPrototypes = RwPermissionSet<XdCustomFieldPrototype>()

    fun getReadPermittedCustomFieldPrototypes(): Set<XdCustomFieldPrototype> =
            permittedCustomFieldPrototypes.readSet

    fun getWritePermittedCustomFieldPrototypes(): Set<XdCustomFieldPrototype> =
            permittedCustomFieldPrototypes.writeSet

    fun getReadPermittedCustomFieldEntities(): Set<XdProjectCustomField> =
            permittedProjectCustomFields.readSet

    fun getWritePermittedCustomFieldEntities(): Set<XdProjectCustomField> =
            permittedProjectCustomFields.writeSet

    fun getReadPermittedAllUsersProjectFields(): Set<XdProjectCustomField> =
            readPermittedAllUsersProjectFields

    fun getReadPermittedCustomFields(prototype: XdCustomFieldPrototype): Set<XdProjectCustomField> =
            prototypeToProjectField.getReadSet(prototype)

    fun getWritePermittedCustomFields(prototype: XdCustomFieldPrototype): Set<XdProjectCustomField> =
            prototypeToProjectField.getWriteSet(prototype)

    fun getProjectsToReadOperation(prototype: XdCustomFieldPrototype): Map<XdProject, IssueFieldAccess> =
            projectToOperation.getReadMap(prototype)

    fun getProjectsToWriteOperation(prototype: XdCustomFieldPrototype): Map<XdProject, IssueFieldAccess> =
            projectToOperation.getWriteMap(prototype)

    fun getBundleReadPermittedCustomFields(bundleId: EntityId): Set<XdProjectCustomField> =
            bundlePermittedCustomFields.getReadSet(bundleId)

    fun getBundleWritePermittedCustomFields(bundleId: EntityId): Set<XdProjectCustomField> =
            bundlePermittedCustomFields.getWriteSet(bundleId)

    fun getBundleReadPermittedCustomFieldPrototypes(bundle: EntityId): Set<XdCustomFieldPrototype> =
            bundlePermittedCustomFieldPrototypes.getReadSet(bundle)

    fun getBundleWritePermittedCustomFieldPrototypes(bundle: EntityId): Set<XdCustomFieldPrototype> =
            bundlePermittedCustomFieldPrototypes.getWriteSet(bundle)

    /**
     * Projects in which the given permission is held; within one calculation run it is called at
     * most once for each permission name.
     */
    protected abstract fun getProjectsForPermission(permission: Permission): Set<XdProject>
    protected fun calculateProjectCustomFields(snapshot: ProjectCustomFieldsSnapshot) {
        val createIssueProjects = getProjectsForPermission(Permission.CREATE_ISSUE)
        // Local caches keyed by permission name; each holds at most two entries, the private and
        // the non-private variant of its permission.
        val readPermissionsToProject = HashMap<String, Set<XdProject>>(2)
        val writePermissionsToProject = HashMap<String, Set<XdProject>>(2)

        snapshot.projectCustomFields.forEach { pcf ->
            val prototype = pcf.prototype
            val project = pcf.project
            // A field the user cannot see through any visible group gets neither read nor write
            // entries.
            if (isInAnyGroup(pcf.visibleGroup, snapshot)) {

                // Writing needs UPDATE_ISSUE in the project, or PRIVATE_UPDATE_ISSUE for private
                // fields, plus membership in an updatable group.
                val writePermittedProjects = writePermissionsToProject.getWritePermittedProjects(pcf.access)
                if (project in writePermittedProjects && isInAnyGroup(pcf.updatableGroup, snapshot)) {
                    prototypeToProjectField.putWriteValue(prototype, pcf.projectCustomField)
                    projectToOperation.putWriteValue(pcf.prototype, pcf.project, pcf.access)
                    if (pcf.bundleId != null) {
                        bundlePermittedCustomFields.putWriteValue(pcf.bundleId, pcf.projectCustomField)
                        bundlePermittedCustomFieldPrototypes.putWriteValue(pcf.bundleId, prototype)
                    }
                    permittedProjectCustomFields.addWrite(pcf.projectCustomField)
                    permittedCustomFieldPrototypes.addWrite(prototype)
                }

                // Read is checked independently of write, so a field can enter the write
                // collections without entering the read ones.
                val readPermittedProjects = readPermissionsToProject.getReadPermittedProjects(pcf.access, createIssueProjects)
                if (project in readPermittedProjects) {
                    prototypeToProjectField.putReadValue(prototype, pcf.projectCustomField)
                    projectToOperation.putReadValue(pcf.prototype, pcf.project, pcf.access)
                    if (pcf.bundleId != null) {
                        val bundleId = pcf.bundleId
                        bundlePermittedCustomFields.putReadValue(bundleId, pcf.projectCustomField)

                        // Fields whose bundle is shared with all users are also gathered into a
                        // separate set.
                        if (bundleId in snapshot.allUserBundleIds) {
                            readPermittedAllUsersProjectFields.add(pcf.projectCustomField)
                        }
                        bundlePermittedCustomFieldPrototypes.putReadValue(pcf.bundleId, prototype)
                    }
                    permittedProjectCustomFields.addRead(pcf.projectCustomField)
                    permittedCustomFieldPrototypes.addRead(prototype)

                    // A readable non-private field also gets a write entry in projectToOperation,
                    // though not in the other write collections, when the user may create issues
                    // in the project and is in an updatable group. For example, a public field in
                    // a project granting CREATE_ISSUE but not UPDATE_ISSUE ends up here.
                    if (pcf.access != IssueFieldAccess.PRIVATE
                            && project in createIssueProjects
                            && isInAnyGroup(pcf.updatableGroup, snapshot)) {
                        projectToOperation.putWriteValue(pcf.prototype, pcf.project, pcf.access)
                    }
                }
            }
        }
    }

    /**
     * Decides whether the current subject belongs to at least one of the groups, using the
     * snapshot.
     */
    abstract fun isInAnyGroup(groups: Collection<XdUserGroup>, snapshot: ProjectCustomFieldsSnapshot): Boolean

    /**
     * PRIVATE access maps to PRIVATE_UPDATE_ISSUE and anything else to UPDATE_ISSUE; the project
     * set is cached under that permission name.
     */
    private fun MutableMap<String, Set<XdProject>>.getWritePermittedProjects(access: IssueFieldAccess): Set<XdProject> {
        val permission = if (access == IssueFieldAccess.PRIVATE) Permission.PRIVATE_UPDATE_ISSUE
        else Permission.UPDATE_ISSUE
        return this.getOrPut(permission.name) { getProjectsForPermission(permission) }
    }

    /**
     * For non-private access the result is a new set holding the union of READ_ISSUE projects and
     * createIssueProjects, so the subclass's set is left unchanged; private access returns the
     * PRIVATE_READ_ISSUE projects as they are.
     */
    private fun MutableMap<String, Set<XdProject>>.getReadPermittedProjects(access: IssueFieldAccess,
                                                                         createIssueProjects: Set<XdProject>?): Set<XdProject> {
        val isPrivate = access == IssueFieldAccess.PRIVATE
        val permission = if (isPrivate) Permission.PRIVATE_READ_ISSUE else Permission.READ_ISSUE
        return this.getOrPut(permission.name) {
            val readPermittedProjects = getProjectsForPermission(permission)
            // Non-private fields are also readable in projects where the user may create issues
            if (!isPrivate && createIssueProjects != null) HashSet(readPermittedProjects).apply { addAll(createIssueProjects) }
            else readPermittedProjects
        }
    }
}
