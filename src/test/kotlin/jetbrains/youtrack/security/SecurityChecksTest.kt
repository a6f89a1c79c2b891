/*
 * Builds one fixed world of users, groups, roles, projects and an organization, then checks the
 * security facade and the permission cache against it. The checks cover scoped permissions and
 * roles, ordered and unordered project lists, system and service users, group membership changes,
 * helpdesk reporters, the cache's query chains and user handles, and usage statistics. inWorld
 * builds the world and runs the checks in separate transactions, waiting for jobs after each one.
 */
package jetbrains.youtrack.security

import jetbrains.youtrack.core.l10n.getLocalizer
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.persistent.xdAllUsersGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.Permission.CREATE_ISSUE
import jetbrains.youtrack.core.security.Permission.READ_ISSUE
import jetbrains.youtrack.core.security.Permission.UPDATE_ISSUE
import jetbrains.youtrack.core.security.Permission.UPDATE_PROFILE
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.security.cache.AuthorityHolderPermissionQuery
import jetbrains.youtrack.security.cache.PermissionCacheImpl
import jetbrains.youtrack.security.statistics.SecurityStatisticsProvider
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SecurityChecksTest {
    /**
     * u1, m1 and m2 are the members of g, and u1 leads every project. gamma is archived. O holds
     * Delta and epsilon. hr and hr2 are restricted helpdesk projects, and help is a public one.
     * glob, tfa and tfaOk get roles with no scope. tfa must use two-factor authentication but does
     * not have it, while tfaOk has it. rep is a reporter listed on hr and beta, and rep0 is a
     * reporter listed on none.
     */
    private fun world() {
        val g = newGroup("g")
        val u1 = newUser("u1", g)
        newUser("m1", g)
        newUser("m2", g)
        val dev = newRole("dev", READ_ISSUE, UPDATE_ISSUE)
        val prof = newRole("prof", UPDATE_PROFILE)
        val beta = newProject("beta", u1)
        val alpha = newProject("Alpha", u1)
        val gamma = newProject("gamma", u1) { archived = true }
        val o = newOrganization("O", newProject("Delta", u1), newProject("epsilon", u1))
        newProject("help", u1) { type = XdProjectType.HELPDESK }
        val hr = newProject("hr", u1) { type = XdProjectType.HELPDESK; restricted = true }
        newProject("hr2", u1) { type = XdProjectType.HELPDESK; restricted = true }
        grant(u1, dev, projectScope(beta))
        grant(u1, dev, projectScope(gamma))
        grant(g, dev, organizationScope(o))
        grant(xdAllUsersGroup, newRole("creator", CREATE_ISSUE), projectScope(alpha))
        grant(newUser("glob"), dev)
        newUser("tfa").apply { requireTwoFactorAuthentication = true }.also { grant(it, dev); grant(it, prof) }
        newUser("tfaOk").apply { requireTwoFactorAuthentication = true; hasTwoFactorAuthentication = true }.also { grant(it, dev) }
        newUser("sys").system = true
        newUser("svc").service = true
        newUser("rep").apply { type = XdUserType.REPORTER; helpdeskProjects.add(hr); helpdeskProjects.add(beta) }
        newUser("rep0").type = XdUserType.REPORTER
    }

    private fun inWorld(checks: () -> Unit) = bootFresh().use {
        transactional { world() }
        awaitJobs()
        transactional(checks)
        awaitJobs()
    }

    private fun project(name: String) = XdProject.all().asSequence().first { it.name == name }
    private fun names(projects: Iterable<XdProject>) = projects.map { it.name }
    /**
     * Checks every project, archived ones included, and returns the names where the user holds the
     * permission, READ_ISSUE by default.
     */
    private fun reachable(login: String, p: Permission = READ_ISSUE) =
        XdProject.all().toList().filter { security.hasPermission(userNamed(login), p, it) }.map { it.name }.toSet()
    private val pc get() = ServiceLocator.getBean("permissionCache") as PermissionCacheImpl

    @Test
    fun `permissions and roles follow global, project and organization scopes, groups, archiving and two-factor rules`() = inWorld {
        val u1 = userNamed("u1")
        val dev = roleNamed("dev")
        assertTrue(security.hasPermission(u1, READ_ISSUE))
        // u1 has READ_ISSUE somewhere, but none of u1's grants reach the global project.
        assertFalse(security.hasPermissionInGlobalProject(u1, READ_ISSUE))
        // u1 gets beta directly and Delta and epsilon through g's grant on O. gamma is left out
        // although it is granted, because it is archived. Alpha only gives CREATE_ISSUE, through
        // the all-users group.
        assertEquals(setOf("beta", "Delta", "epsilon"), reachable("u1"))
        assertEquals(setOf("Alpha"), reachable("u1", CREATE_ISSUE))
        assertEquals(setOf("Alpha"), reachable("guest", CREATE_ISSUE))
        assertEquals(setOf("Delta", "epsilon"), reachable("m1", UPDATE_ISSUE))
        // glob's unscoped dev role reaches every non-archived project, restricted helpdesk ones
        // included, but never gamma.
        assertEquals(setOf("Alpha", "beta", "Delta", "epsilon", "help", "hr", "hr2"), reachable("glob"))
        assertTrue(security.hasPermissionInGlobalProject(userNamed("glob"), UPDATE_ISSUE))
        assertFalse(security.hasPermission(userNamed("glob"), CREATE_ISSUE, project("beta")))
        assertTrue(security.hasRole(u1, dev))
        // hasRole is still true on the archived gamma, where hasPermission is false.
        assertTrue(security.hasRole(u1, project("gamma"), dev))
        assertTrue(security.hasRole(u1, project("Delta"), dev))
        assertFalse(security.hasRole(u1, project("Alpha"), dev))
        assertFalse(security.hasRole(userNamed("m1"), project("beta"), dev))
        assertTrue(security.hasRole(userNamed("glob"), project("help"), dev))
        assertFalse(security.hasRole(userNamed("guest"), dev))
        val tfa = userNamed("tfa")
        // tfa loses the issue permissions that dev gives, yet UPDATE_PROFILE from prof still
        // passes, both globally and in the global project.
        assertEquals(emptySet<String>(), reachable("tfa"))
        assertFalse(security.hasPermission(tfa, READ_ISSUE))
        assertFalse(security.hasPermissionInGlobalProject(tfa, UPDATE_ISSUE))
        assertTrue(security.hasPermission(tfa, UPDATE_PROFILE))
        assertTrue(security.hasPermissionInGlobalProject(tfa, UPDATE_PROFILE))
        assertTrue(security.hasPermissionInGlobalProject(userNamed("tfaOk"), READ_ISSUE))
    }

    @Test
    fun `reachable projects are ordered by name ignoring case and organizations follow their roles`() = inWorld {
        val u1 = userNamed("u1")
        val glob = userNamed("glob")
        // getProjects sorts names ignoring case. Asking for UPDATE_ISSUE with archived projects
        // included adds gamma at the end.
        assertEquals(listOf("beta", "Delta", "epsilon"), names(security.getProjects(u1, READ_ISSUE, false)))
        assertEquals(listOf("beta", "Delta", "epsilon", "gamma"), names(security.getProjects(u1, UPDATE_ISSUE, true)))
        assertEquals(setOf("beta", "Delta", "epsilon"), names(security.getProjectsUnordered(u1, READ_ISSUE, false)).toSet())
        assertEquals(setOf("beta", "Delta", "epsilon", "gamma"), names(security.getProjectsUnordered(u1, READ_ISSUE, true)).toSet())
        val all = listOf("Alpha", "beta", "Delta", "epsilon", "help", "hr", "hr2")
        assertEquals(all, names(security.getProjects(glob, READ_ISSUE, false)))
        assertEquals((all + "gamma").sortedBy { it.lowercase() }, names(security.getProjects(glob, READ_ISSUE, true)))
        assertEquals(all.toSet(), names(security.getProjectsUnordered(glob, READ_ISSUE, false)).toSet())
        assertEquals(listOf("Alpha"), names(security.getProjects(userNamed("m1"), CREATE_ISSUE, false)))
        // O is returned for UPDATE_ISSUE through g's organization grant. No role gives
        // CREATE_ISSUE there.
        assertEquals(listOf("O"), security.getOrganizationsUnordered(u1, UPDATE_ISSUE).map { it.name })
        assertEquals(emptyList<XdOrganization>(), security.getOrganizationsUnordered(u1, CREATE_ISSUE).toList())
        assertEquals(emptySet<XdProject>(), security.getProjectsUnordered(userNamed("tfa"), READ_ISSUE, false))
    }

    @Test
    fun `system and service users pass every check and see everything`() = inWorld {
        val everything = XdProject.all().toList().map { it.name }.sortedBy { it.lowercase() }
        val gamma = project("gamma")
        val creator = roleNamed("creator")
        for (login in listOf("sys", "svc")) {
            val user = userNamed(login)
            // For both users, every Permission value passes in general and in the global project.
            assertTrue(Permission.values().all { security.hasPermission(user, it) && security.hasPermissionInGlobalProject(user, it) })
            assertTrue(security.hasPermission(user, UPDATE_ISSUE, gamma))
            assertTrue(security.hasRole(user, creator) && security.hasRole(user, gamma, creator))
            assertEquals(everything, names(security.getProjects(user, CREATE_ISSUE, true)))
            assertEquals(everything - "gamma", names(security.getProjectsUnordered(user, CREATE_ISSUE, false)))
            assertEquals(listOf("O"), security.getOrganizationsUnordered(user, CREATE_ISSUE).map { it.name })
        }
    }

    @Test
    fun `groups are matched and changed except the all-users group`() = inWorld {
        val u1 = userNamed("u1")
        val glob = userNamed("glob")
        val g = groupNamed("g")
        val all = xdAllUsersGroup
        // hasAnyGroup accepts a query or a list of entities, and an empty list is false.
        assertTrue(security.hasAnyGroup(u1, XdUserGroup.all()))
        assertFalse(security.hasAnyGroup(glob, XdUserGroup.filter { it.name eq "g" }))
        assertTrue(security.hasAnyGroup(u1, listOf(all.entity, g.entity)))
        assertFalse(security.hasAnyGroup(u1, emptyList()))
        security.addUserToUserGroup(glob, g)
        // Adding glob to the all-users group leaves its users unchanged, while adding glob to g
        // does change g.
        security.addUserToUserGroup(glob, all)
        assertTrue(g.users.contains(glob.entity))
        assertFalse(all.users.contains(glob.entity))
        assertTrue(security.hasAnyGroup(glob, listOf(g.entity)))
        security.removeUserFromUserGroup(glob, g)
        assertFalse(g.users.contains(glob.entity))
    }

    @Test
    fun `reporters get the reporter role on public and their restricted helpdesk projects only`() = inWorld {
        // rep reaches help, which is public, and hr, where rep is listed. beta is also on rep's
        // list, but it is not a helpdesk project and is not reached. hr2 is restricted, and rep is
        // not listed there.
        assertEquals(setOf("help", "hr"), reachable("rep"))
        assertEquals(setOf("help", "hr"), reachable("rep", CREATE_ISSUE))
        assertEquals(emptySet<String>(), reachable("rep", UPDATE_ISSUE))
        // rep0 is listed on no project, so only the public helpdesk project lets rep0 create
        // issues.
        assertEquals(setOf("help"), reachable("rep0", CREATE_ISSUE))
        val rep = userNamed("rep")
        assertEquals(listOf("help", "hr"), names(security.getProjects(rep, READ_ISSUE, false)))
        assertFalse(security.hasPermissionInGlobalProject(rep, READ_ISSUE))
        assertFalse(security.hasRole(rep, roleNamed("creator")))
        // On hr, rep holds the cache's reporterRole, although the creator role given to the
        // all-users group does not count for rep.
        assertTrue(security.hasRole(rep, project("hr"), pc.reporterRole))
    }

    @Test
    fun `permission cache queries for users and groups`() = inWorld {
        val g = groupNamed("g")
        val o = XdOrganization.all().first()
        val dev = roleNamed("dev")
        val (beta, delta) = project("beta") to project("Delta")
        // g's dev role reaches Delta through O, but not beta, which only u1 holds directly.
        assertTrue(pc.group(g).withRole(dev).toProject(delta).canAccess())
        assertFalse(pc.group(g).withRole(dev).toProject(beta).canAccess())
        assertTrue(pc.group(g).withPermission(UPDATE_ISSUE).toOrganization(o).canAccess())
        assertFalse(pc.group(g).withRole(dev).canAccessGlobal())
        val registered = pc.group(groupNamed("Registered Users")).withRole(roleNamed("Observer"))
        // The Observer role of Registered Users is global, so it also covers beta.
        assertTrue(registered.toGlobalProject().canAccessGlobal() && registered.toProject(beta).canAccess())
        val u1 = userNamed("u1")
        val m1 = userNamed("m1")
        // accessibleProjects includes the archived gamma and lists local ids in name order,
        // ignoring case.
        val ids = listOf("beta", "Delta", "epsilon", "gamma").map { project(it).entityId.localId }
        assertEquals(ids, pc.user(u1).withPermission(READ_ISSUE).accessibleProjects.toList())
        assertEquals(setOf(o.entityId.localId), pc.user(m1).withRole(dev).accessibleOrganizationsUnordered)
        val q = pc.user(u1) as AuthorityHolderPermissionQuery
        // u1's granted roles are dev and creator, the latter through the all-users group. The
        // expected list is sorted, so the ids must come back in ascending order.
        assertEquals(listOf(dev, roleNamed("creator")).map { it.entityId.localId }.sorted(), q.getGrantedRoles().toList())
        // Narrowing to beta leaves only dev's permissions: READ_ISSUE and UPDATE_ISSUE.
        assertEquals(setOf(READ_ISSUE.id, UPDATE_ISSUE.id), (q.toProject(beta) as AuthorityHolderPermissionQuery).getGrantedPermissions())
        q.toGlobalProject()
        // The clone must report the same granted roles as q.
        assertEquals(q.getGrantedRoles(), (q.clone() as AuthorityHolderPermissionQuery).getGrantedRoles())
        // u1's query contains m1's, because u1 holds g's grants plus direct ones. The reverse does
        // not hold.
        assertTrue(q.contains(pc.user(m1)))
        assertFalse((pc.user(m1) as AuthorityHolderPermissionQuery).contains(pc.user(u1)))
        assertTrue(pc.hasPermission(pc.user(m1), READ_ISSUE, delta))
        assertFalse(pc.hasPermission(pc.user(m1), READ_ISSUE, beta))
        assertTrue(pc.hasPermission(pc.group(g), UPDATE_ISSUE, o))
        assertFalse(pc.hasPermission(pc.user(u1), CREATE_ISSUE, o))
        assertTrue(pc.hasPermission(pc.user(userNamed("tfa")), UPDATE_PROFILE, beta))
        assertFalse(pc.hasPermission(pc.user(userNamed("tfa")), READ_ISSUE, beta))
        // m1 and m2 get everything through g alone, so they share a handle. u1 has extra direct
        // grants, so its handle differs.
        assertEquals(pc.getUserHandle(m1), pc.getUserHandle(userNamed("m2")))
        assertNotEquals(pc.getUserHandle(m1), pc.getUserHandle(u1))
        // init refills a map that has been replaced by an empty one: m1's handle is present again
        // and the project ids are unchanged.
        pc.userPermissions = java.util.concurrent.ConcurrentHashMap()
        pc.init()
        assertTrue(pc.userPermissions.containsKey(pc.getUserHandle(m1)))
        assertEquals(ids, pc.user(u1).withPermission(READ_ISSUE).accessibleProjects.toList())
    }

    @Test
    fun `statistics, implementation name and entity access`() = inWorld {
        val stats = ServiceLocator.getBean<SecurityStatisticsProvider>().getIntParams()
        // The world's own grants give 1 organization, 3 project, 4 global, 6 user and 2 group
        // assignments. The expected totals match these plus two global assignments from boot, one
        // held by a user and one by a group.
        assertEquals(mapOf("ytsa-OrganizationRoles" to 1, "ytsa-ProjectRoles" to 3, "ytsa-GlobalRoles" to 6,
            "ytsa-UserRoles" to 7, "ytsa-GroupRoles" to 3), stats)
        assertEquals(getLocalizer().localizedMsg("HubSecurityImpl.Hub_permission_management"), security.getImplementationName(true))
        assertEquals("Hub permission management", security.getImplementationName(false))
        val u1 = userNamed("u1")
        assertTrue(security.isAccessible(project("beta"), Operation.UPDATE, u1))
        // u1 cannot read Alpha, where u1 only has CREATE_ISSUE, or gamma, which is archived.
        assertFalse(security.isAccessible(project("Alpha"), Operation.READ, u1))
        assertFalse(security.isAccessible(project("gamma"), Operation.READ, u1))
        assertTrue(security.isAccessible(groupNamed("g"), Operation.READ, u1))
        // u1, a member, can read g, but the guest cannot.
        assertFalse(security.isAccessible(groupNamed("g"), Operation.READ, userNamed("guest")))
    }
}
