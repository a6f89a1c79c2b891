/*
 * Helpers for the security module's tests: boot a context over a new transient store, wait for
 * permission-cache jobs, find users, groups and roles by name, and create users, groups, roles,
 * projects, organizations, scopes and role assignments. The find and create helpers work on
 * entities, so tests call them where entities can be read and written, and pass their results into
 * one another (for example, newProject's leader and grant's role and scope).
 */
package jetbrains.youtrack.security

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdAuthorityHolder
import jetbrains.youtrack.core.persistent.user.XdGlobalScope
import jetbrains.youtrack.core.persistent.user.XdOrganizationScope
import jetbrains.youtrack.core.persistent.user.XdProjectScope
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdScope
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.security.invalidation.permissionCacheCalculator
import jetbrains.youtrack.spring.runtime.boot
import kotlinx.dnq.query.asSequence
import org.springframework.context.annotation.AnnotationConfigApplicationContext

/** Boots the host stand-in on a fresh store; close the context when done. */
fun bootFresh(): AnnotationConfigApplicationContext = boot(TransientEntityStoreImpl())

/** Waits until the permission-cache jobs submitted so far have run. */
fun awaitJobs() = check(permissionCacheCalculator.waitUntilIdle()) { "permission cache jobs did not finish" }

/**
 * Scans every user and returns the first whose login matches exactly. If none matches it throws
 * NoSuchElementException, and if several match, the first in iteration order wins. groupNamed and
 * roleNamed below work the same way on names.
 */
fun userNamed(login: String) = XdUser.all().asSequence().first { it.login == login }

fun groupNamed(name: String) = XdUserGroup.all().asSequence().first { it.name == name }

fun roleNamed(name: String) = XdRole.all().asSequence().first { it.name == name }

/**
 * The full name copies the login. The user joins each given group through that group's users link,
 * and with no groups it joins none.
 */
fun newUser(login: String, vararg groups: XdUserGroup) = XdUser.new {
    this.login = login
    fullName = login
}.also { user -> groups.forEach { it.users.add(user) } }

fun newGroup(name: String) = XdUserGroup.new { this.name = name }

/**
 * With no permissions the role grants nothing.
 */
fun newRole(name: String, vararg permissions: Permission) = XdRole.new {
    this.name = name
    permissions.forEach { addPermission(it) }
}

/**
 * The short name is the uppercased name, so "alpha" gives "ALPHA". init runs last, so it can
 * override name, shortName or leader.
 */
fun newProject(name: String, leader: XdUser, init: XdProject.() -> Unit = {}) = XdProject.new {
    this.name = name
    shortName = name.uppercase()
    this.leader = leader
    init()
}

/**
 * Sets each given project's organization link, replacing whatever organization that project had
 * before.
 */
fun newOrganization(name: String, vararg projects: XdProject) = XdOrganization.new { this.name = name }
    .also { organization -> projects.forEach { it.organization = organization } }

/**
 * Each call creates a new scope entity, even for a project that already has one. Pass the result
 * to grant to limit a role to that project, as organizationScope does for an organization.
 */
fun projectScope(project: XdProject) = XdProjectScope.new { this.project = project }

fun organizationScope(organization: XdOrganization) = XdOrganizationScope.new { this.organization = organization }

/**
 * Without a scope, the role applies globally through XdGlobalScope.get(). Each call adds a new
 * assignment, so granting the same role twice creates two.
 */
fun grant(holder: XdAuthorityHolder, role: XdRole, scope: XdScope = XdGlobalScope.get()) = XdAssignedRole.new {
    this.holder = holder
    this.role = role
    this.scope = scope
}
