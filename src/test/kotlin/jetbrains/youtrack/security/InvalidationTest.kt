/*
 * Checks that permission answers follow changes in the store once the jobs those changes start
 * have finished. It covers grants, group membership, role permissions, project renames, archiving,
 * deletion, organizations and two-factor flags. It also records which user-tree entries and
 * field-cache invalidations the store listeners ask for, shows that invalidateAll rebuilds state
 * that no listener saw change, and compares the exclusion groups that
 * PermissionCacheInvalidationJobBuilder makes from combined requests. Most tests use tx, so each
 * transaction is followed by awaitJobs before the next step begins.
 */
package jetbrains.youtrack.security

import java.util.concurrent.ThreadPoolExecutor
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.customfields.security.AllCustomFieldsCache
import jetbrains.youtrack.api.search.UserTreeUpdater
import jetbrains.youtrack.api.security.SecurityCacheInvalidator
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.xdAllUsersGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.Permission.CREATE_ISSUE
import jetbrains.youtrack.core.security.Permission.UPDATE_ISSUE
import jetbrains.youtrack.core.security.permissionCache
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.security.cache.PermissionCacheImpl
import jetbrains.youtrack.security.invalidation.PermissionCacheInvalidationJobBuilder
import jetbrains.youtrack.security.invalidation.PermissionCacheJobThreadPool
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class InvalidationTest {
    /**
     * Waiting after each commit means the following tx already sees any rebuilt cache state.
     */
    private fun <T> tx(block: () -> T): T = transactional(block).also { awaitJobs() }

    private fun can(user: XdUser, project: XdProject, permission: Permission = UPDATE_ISSUE) =
        security.hasPermission(user, permission, project)

    /**
     * Only non-archived projects are listed unless archived is true. The expected lists show the
     * order is by name ignoring case: "alpha" comes before "Beta".
     */
    private fun names(user: XdUser, archived: Boolean = false) = security.getProjects(user, UPDATE_ISSUE, archived).map { it.name }

    @Test
    fun `each change gives the new answer once its job has run`() = bootFresh().use { ctx ->
        val tree = ctx.getBean(UserTreeUpdater::class.java).recalculated
        val admin = tx { userNamed("admin") }
        val dev = tx { newRole("dev", UPDATE_ISSUE) }
        val beta = tx { newProject("Beta", admin) }
        val g = tx { newGroup("g") }
        val u = tx { newUser("u", g) }
        // gl is granted dev with no scope, so the expected project list includes every project gl
        // can reach.
        val gl = tx { newUser("gl").also { grant(it, dev) } }
        tx { assertFalse(can(u, beta)); assertEquals(listOf("Beta"), names(gl)) }
        // The grant is kept in held so that deleting it later revokes the group's access.
        val held = tx { grant(g, dev, projectScope(beta)) }
        tx { assertTrue(can(u, beta)) }
        tx { g.users.remove(u) }
        // Removing u from g takes away the access it had through g and queues u for the user tree.
        tx { assertFalse(can(u, beta)); assertTrue(u in tree) }
        tx { g.users.add(u) }
        tx { assertTrue(can(u, beta)); assertFalse(can(u, beta, CREATE_ISSUE)) }
        tx { dev.addPermission(CREATE_ISSUE) }
        // Changing a role's permissions puts "all" into the tree rather than naming individual
        // users.
        tx { assertTrue(can(u, beta, CREATE_ISSUE)); assertTrue("all" in tree) }
        tx { held.delete() }
        tx { assertFalse(can(u, beta)) }
        val direct = tx { grant(u, dev, projectScope(beta)) }
        tx { assertTrue(can(u, beta)) }
        tx { direct.delete() }
        tx { assertFalse(can(u, beta)) }

        val alpha = tx { newProject("alpha", admin) }
        tx { assertEquals(listOf("alpha", "Beta"), names(gl)); assertTrue(alpha in tree) }
        tx { alpha.name = "Zeta" }
        tx { assertEquals(listOf("Beta", "Zeta"), names(gl)) }
        tx { alpha.archived = true }
        // An archived project drops out of the listing, and gl is refused on it even with the
        // global role.
        tx { assertEquals(listOf("Beta"), names(gl)); assertFalse(can(gl, alpha)) }
        tx { alpha.delete() }
        // A deleted project does not appear even when archived projects are included.
        tx { assertEquals(listOf("Beta"), names(gl, true)) }

        // The organization-scoped grant gives nothing at first, because beta is not in org yet.
        // Moving beta into org then gives access.
        val org = tx { newOrganization("org").also { grant(u, dev, organizationScope(it)) } }
        tx { assertFalse(can(u, beta)); assertTrue(org in tree) }
        tx { beta.organization = org }
        tx { assertTrue(can(u, beta)); assertTrue(can(gl, beta)) }

        // Requiring two-factor authentication takes gl's access away, and marking it as present
        // gives the access back.
        tx { gl.requireTwoFactorAuthentication = true }
        tx { assertFalse(can(gl, beta)) }
        tx { gl.hasTwoFactorAuthentication = true }
        tx { assertTrue(can(gl, beta)) }
    }

    @Test
    fun `store listeners name the right work and skip unrelated changes`() = bootFresh().use { ctx ->
        val tree = ctx.getBean(UserTreeUpdater::class.java).recalculated
        val fields = ctx.getBean(AllCustomFieldsCache::class.java).invalidations
        val cache = tx { permissionCache as PermissionCacheImpl }
        val admin = tx { userNamed("admin") }
        val dev = tx { newRole("dev", UPDATE_ISSUE) }
        val g = tx { newGroup("g") }
        val u = tx { newUser("u", g) }
        val o = tx { newUser("o") }
        val (beta, gamma) = tx { newProject("Beta", admin) to newProject("gamma", admin) }
        tx { grant(o, dev, projectScope(beta)); grant(o, dev, projectScope(gamma)) }
        tx { assertEquals(listOf("Beta", "gamma"), names(o)) }
        // The tree is cleared so the next assertions count only the entries caused by the grants
        // below.
        tree.clear()
        tx { grant(g, dev, projectScope(beta)) }
        // Granting to g records its only member u. Granting to the all-users group records "all"
        // instead.
        assertEquals(listOf<Any>(u), tree)
        tx { grant(xdAllUsersGroup, dev, projectScope(gamma)) }
        assertEquals(listOf<Any>(u, "all"), tree)

        val handle = tx { cache.getUserHandle(u) }
        // A user's full name and a project's short name do not touch the user handle or add tree
        // entries. Creating a project led by u does replace the handle.
        tx { u.fullName = "x"; beta.shortName = "B" }
        assertSame(handle, tx { cache.getUserHandle(u) })
        assertEquals(2, tree.size)
        tx { newProject("Led", u) }
        assertNotSame(handle, tx { cache.getUserHandle(u) })

        tx { gamma.name = "Aaa" }
        // After the rename, gamma's local id comes first because "Aaa" sorts before "Beta".
        tx { assertEquals(listOf(gamma.entityId.localId, beta.entityId.localId), cache.user(o).withPermission(UPDATE_ISSUE).accessibleProjects.toList()) }

        // Counter steps: a new users bundle adds one field invalidation, a prototype alone adds
        // none, and a project field adds one more.
        tx { XdUsersBundle.new() }
        assertEquals(1, fields.get())
        val proto = tx { XdCustomFieldPrototype.new { name = "f" } }
        assertEquals(1, fields.get())
        tx { XdProjectCustomField.new { prototype = proto; project = beta } }
        assertEquals(2, fields.get())
    }

    @Test
    fun `invalidateAll rebuilds what no listener watched`() = bootFresh().use { ctx ->
        val admin = tx { userNamed("admin") }
        val dev = tx { newRole("dev", UPDATE_ISSUE) }
        val (beta, gamma) = tx { newProject("Beta", admin) to newProject("gamma", admin) }
        val gl = tx { newUser("gl").also { grant(it, dev) } }
        val o = tx { newUser("o").also { grant(it, dev, projectScope(beta)); grant(it, dev, projectScope(gamma)) } }
        val scope = tx { projectScope(beta) }
        val u = tx { newUser("u", newGroup("g").also { grant(it, dev, scope) }) }
        tx { assertEquals(listOf("Beta", "gamma"), names(gl)); assertEquals(listOf("Beta", "gamma"), names(o)); assertFalse(can(u, gamma)) }
        // The rename and the scope move happen in one transaction. The checks after invalidateAll
        // expect both of them to be reflected.
        tx { gamma.name = "Aaa"; scope.project = gamma }
        // The counter is read first, so the test can require exactly one more field invalidation
        // after invalidateAll.
        val fields = ctx.getBean(AllCustomFieldsCache::class.java).invalidations.get()
        ctx.getBean(SecurityCacheInvalidator::class.java).invalidateAll()
        tx {
            assertEquals(listOf("Aaa", "Beta"), names(gl))
            assertEquals(listOf("Aaa", "Beta"), names(o))
            assertTrue(can(u, gamma))
            assertFalse(can(u, beta))
        }
        assertEquals(fields + 1, ctx.getBean(AllCustomFieldsCache::class.java).invalidations.get())
    }

    @Test
    fun `the builder escalates, prefers full work and builds nothing without work`() {
        // The thread property is set before boot, and the pool then reports a core size of 2. It
        // is cleared in finally.
        System.setProperty(THREADS, "2")
        try {
            bootFresh().use { ctx ->
                assertEquals(2, (ctx.getBean(PermissionCacheJobThreadPool::class.java).executor as ThreadPoolExecutor).corePoolSize)
                transactional {
                    val cache = permissionCache as PermissionCacheImpl
                    // Returns the exclusion group as a string, or null when build returns no job.
                    fun job(init: PermissionCacheInvalidationJobBuilder.() -> Unit) =
                        PermissionCacheInvalidationJobBuilder(cache).apply(init).build()?.exclusionGroup?.toString()
                    val u = newUser("u")
                    val big = newGroup("big").also { it.users.add(u) }
                    val p = newProject("P", u)
                    val org = newOrganization("O")
                    // A reason alone, with no work requested, builds no job.
                    assertNull(job { withReason("nothing") })
                    assertEquals("allProjects, queryCache", job { recalculateProjectsCache() })
                    assertEquals("permissionCache, queryCache", job { recalculatePermissionsCache(); recalculateQueryCache() })
                    // A group with one member leads to a fields invalidation for that member's
                    // xdId only.
                    assertEquals("invalidate fields ${u.xdId}", job { recalculateFieldsCache(big) })
                    // Asking for the whole fields cache takes over the per-user and per-group
                    // requests made in the same job.
                    assertEquals("customFields", job { recalculateFieldsCache(u); recalculateFieldsCache(); recalculateFieldsCache(big) })
                    assertEquals("allFields, customFields", job { recalculateAllFieldsCache(); recalculateFieldsCache(xdAllUsersGroup) })
                    // Including the all-users group raises the tree work to a full "userTree".
                    assertEquals("userTree", job { recalculateUserTree(xdAllUsersGroup); recalculateUserTree(u); recalculateUserTree(p) })
                    // An empty group yields a targeted tree job that lists no user, project or
                    // organization.
                    assertEquals("invalidateTree  null null", job { recalculateUserTree(newGroup("empty")) })
                    // The string lists user, then project, then organization, whatever order the
                    // calls came in.
                    assertEquals("invalidateTree ${u.xdId} ${p.xdId} ${org.xdId}",
                        job { recalculateUserTree(org); recalculateUserTree(p); recalculateUserTree(u) })
                    assertEquals("invalidate handlers for users ${u.entityId.localId}", job { invalidateUserHandle(u) })
                    // big now has 2500 members (u plus 2499). Both requests for it stay targeted,
                    // while one more member makes both full, as the checks below show.
                    repeat(2499) { big.users.add(XdUser.new { login = "b$it" }) }
                    assertTrue(job { recalculateFieldsCache(big) }!!.startsWith("invalidate fields "))
                    assertTrue(job { recalculateUserTree(big) }!!.startsWith("invalidateTree "))
                    big.users.add(XdUser.new { login = "last" })
                    assertEquals("customFields, userTree", job { recalculateFieldsCache(big); recalculateUserTree(big) })
                }
                awaitJobs()
            }
        } finally {
            System.clearProperty(THREADS)
        }
    }

    private companion object {
        const val THREADS = "jetbrains.youtrack.security.invalidation.threads"
    }
}
