/*
 * Builds an equality key for one user's custom-field access: the local ids of the projects where
 * the user holds each of five issue permissions, plus the ids of the user's groups that also
 * appear in the snapshot's field group ids. The secondary constructor gathers these ids and
 * delegates to the primary one, which stores each list as a sorted array. Equality and hashing
 * compare array contents, so instances built from the same ids in any order are equal and work as
 * hash-map keys.
 */
package jetbrains.youtrack.security.cfpc

import java.util.Objects

import jetbrains.charisma.persistent.usages.getLocalId
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.cache.Handler
import jetbrains.youtrack.security.HubSecurity

class CustomFieldAccessHandler(
    readProjects: List<Long>, createProjects: List<Long>,
    updateProjects: List<Long>, privateReadProjects: List<Long>,
    privateUpdateProjects: List<Long>, fieldGroups: List<Long>
) {
    /**
     * Sorting makes input order irrelevant: [5, 2] and [2, 5] both become [2, 5]. Duplicates are
     * kept, so [2, 2] is not equal to [2].
     */
    private val readProjects: Array<Long> = readProjects.sorted().toTypedArray()
    private val createProjects: Array<Long> = createProjects.sorted().toTypedArray()
    private val updateProjects: Array<Long> = updateProjects.sorted().toTypedArray()
    private val privateReadProjects: Array<Long> = privateReadProjects.sorted().toTypedArray()
    private val privateUpdateProjects: Array<Long> = privateUpdateProjects.sorted().toTypedArray()
    private val fieldGroups: Array<Long> = fieldGroups.sorted().toTypedArray()

    /**
     * Makes one project query per permission. A group is kept only if its local id is in
     * cfs.fieldGroupIds.
     */
    constructor(hubSecurity: HubSecurity, handler: Handler, userGroups: List<XdUserGroup>, cfs: ProjectCustomFieldsSnapshot) : this(
        projectsWith(hubSecurity, handler, Permission.READ_ISSUE),
        projectsWith(hubSecurity, handler, Permission.CREATE_ISSUE),
        projectsWith(hubSecurity, handler, Permission.UPDATE_ISSUE),
        projectsWith(hubSecurity, handler, Permission.PRIVATE_READ_ISSUE),
        projectsWith(hubSecurity, handler, Permission.PRIVATE_UPDATE_ISSUE),
        userGroups.map { it.getLocalId() }.filter { it in cfs.fieldGroupIds })

    override fun equals(other: Any?): Boolean {
        // Uses contentEquals because arrays compare by reference with ==.
        return this === other
                || other is CustomFieldAccessHandler
                && readProjects.contentEquals(other.readProjects)
                && createProjects.contentEquals(other.createProjects)
                && updateProjects.contentEquals(other.updateProjects)
                && privateReadProjects.contentEquals(other.privateReadProjects)
                && privateUpdateProjects.contentEquals(other.privateUpdateProjects)
                && fieldGroups.contentEquals(other.fieldGroups)
    }

    /**
     * Hashes array contents so equal instances get equal hash codes.
     */
    override fun hashCode(): Int = Objects.hash(
        readProjects.contentHashCode(),
        createProjects.contentHashCode(),
        updateProjects.contentHashCode(),
        privateReadProjects.contentHashCode(),
        privateUpdateProjects.contentHashCode(),
        fieldGroups.contentHashCode()
    )

    companion object {
        // Converts the returned projects to local ids, keeping the order in which they are
        // returned.
        private fun projectsWith(hubSecurity: HubSecurity, handler: Handler, permission: Permission): List<Long> =
            hubSecurity.getProjects(handler, permission, false).map { it.getLocalId() }
    }
}
