/*
 * Spring component that stores custom-field permission data in the inherited `data` field and
 * answers project-per-permission queries. Until init runs, both recalculate overloads do nothing.
 * Each rebuild derives a new PermissionsCacheData from the previous one, either fully or only for
 * the given users.
 */
package jetbrains.youtrack.security.cfpc

import jetbrains.charisma.customfields.security.CustomFieldsSecurity
import jetbrains.exodus.query.IterableDecorator
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.query

import mu.KLogging

import org.springframework.stereotype.Component

import kotlin.sequences.Sequence

@Component("customFieldsSecurity")
@LocalScoped
open class CustomFieldsPermissionsCache : BaseUserPermissionsCache(), CustomFieldsSecurity {

    /**
     * Volatile so that other threads calling recalculate see the flag once init sets it.
     */
    @Volatile
    var initComplete: Boolean = false
        private set

    fun init() {
        // The first build has no previous data to reuse.
        data = PermissionsCacheData(null)
        initComplete = true
        logger.info("Custom field permission cache initialized")
    }

    open fun recalculate() {
        if (initComplete) {
            data = PermissionsCacheData(data)
        }
    }

    fun recalculate(users: Sequence<XdUser>) {
        if (initComplete) {
            data = PermissionsCacheData(data, users)
        }
    }

    /**
     * Permission.valueOf throws IllegalArgumentException for an unknown name. Only an empty
     * Collection takes the emptyQuery shortcut. Any other iterable is wrapped after its nulls are
     * dropped.
     */
    override fun getProjectsForPermission(user: XdUser, permissionName: String): XdQuery<XdProject> =
        security.getProjectsUnordered(user, Permission.valueOf(permissionName), false).let {
            if (it is Collection<*> && it.isEmpty()) {
                XdProject.emptyQuery()
            } else {
                XdProject.all().query(IterableDecorator(it.filterNotNull().map { p -> p.entity }))
            }
        }

    companion object : KLogging()
}
