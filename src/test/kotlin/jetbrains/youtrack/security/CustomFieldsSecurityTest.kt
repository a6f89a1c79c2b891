/*
 * Tests CustomFieldsSecurity in two forms: the booted customFieldsSecurity bean, and a
 * CustomFieldsPermissionsCache that the Spring context creates but that is not initialised. A
 * shared scenario builds users, a group, roles, three projects, prototypes with ordinals, and
 * project fields with their own ordinals, access levels, visibility, updatable groups and user
 * bundles. The tests then compare the field and prototype sets each user may read or write. One
 * test shows that every answer from the uninitialised cache equals the bean's answer. Another
 * shows that recalculate, for chosen users or for everyone, picks up changed role permissions and
 * group grants.
 */
package jetbrains.youtrack.security

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.customfields.security.CustomFieldsSecurity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.IssueFieldAccess
import jetbrains.youtrack.core.security.IssueFieldAccess.PRIVATE
import jetbrains.youtrack.core.security.IssueFieldAccess.PUBLIC
import jetbrains.youtrack.core.security.Permission.CREATE_ISSUE
import jetbrains.youtrack.core.security.Permission.PRIVATE_READ_ISSUE
import jetbrains.youtrack.core.security.Permission.READ_ISSUE
import jetbrains.youtrack.core.security.Permission.UPDATE_ISSUE
import jetbrains.youtrack.core.security.Security.CustomFieldsAccess
import jetbrains.youtrack.core.security.Security.CustomFieldsAccess.SORTED_READ
import jetbrains.youtrack.core.security.Security.CustomFieldsAccess.UNSORTED_READ
import jetbrains.youtrack.core.security.Security.CustomFieldsAccess.UNSORTED_READ_WITH_REMOVED
import jetbrains.youtrack.core.security.Security.CustomFieldsAccess.UNSORTED_WRITE
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.security.cfpc.CacheResultCacheKey
import jetbrains.youtrack.security.cfpc.CustomFieldsPermissionsCache
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList
import kotlinx.dnq.query.toSet
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.context.annotation.AnnotationConfigApplicationContext

class CustomFieldsSecurityTest {
    /**
     * The bean is looked up by name each time the property is read, so the value is never held
     * between calls.
     */
    private val cfs get() = ServiceLocator.getBean("customFieldsSecurity") as CustomFieldsSecurity

    /**
     * createBean autowires a new instance that is separate from the context's own bean, and init
     * is not called on it. One test shows that its data stays null even after both forms of
     * recalculate.
     */
    private fun AnnotationConfigApplicationContext.uninitialized() =
        autowireCapableBeanFactory.createBean(CustomFieldsPermissionsCache::class.java)

    /**
     * Fields become "Project.Prototype" strings in a set, which loses both order and duplicates.
     * The sorted test below therefore maps to a list instead.
     */
    private fun Iterable<XdProjectCustomField>.names() = map { "${it.project.name}.${it.prototype.name}" }.toSet()
    private fun XdQuery<XdProjectCustomField>.names() = toList().names()
    private fun XdQuery<XdCustomFieldPrototype>.protoNames() = toList().map { it.name }.toSet()
    private fun Map<XdProject, IssueFieldAccess>.named() = mapKeys { it.key.name }
    private fun proto(name: String) = XdCustomFieldPrototype.all().asSequence().first { it.name == name }

    /**
     * By default a field has ordinal 0 and PUBLIC access. The init block runs after project,
     * prototype, ordinal and access are set, so it can add visible or updatable groups or set a
     * bundle.
     */
    private fun field(project: XdProject, prototype: XdCustomFieldPrototype, ordinal: Int = 0, access: IssueFieldAccess = PUBLIC,
                      init: XdProjectCustomField.() -> Unit = {}) = XdProjectCustomField.new {
        this.project = project
        this.prototype = prototype
        this.ordinal = ordinal
        this.access = access
        init()
    }

    /**
     * Grants used by the tests: alice gets updater on P1 and reader on P2, and she is the only
     * member of devs. bob gets updater on P1, creator (CREATE_ISSUE only) on P2, and privateReader
     * on P3. carol gets reader on P3. P3.B is PRIVATE, P2.C is visible to devs only, P1.C is
     * updatable by devs, P2.A uses the all-users bundle, and P3.A uses an empty bundle.
     */
    private fun scenario() = transactional {
        val devs = newGroup("devs")
        val alice = newUser("alice", devs)
        val bob = newUser("bob")
        val carol = newUser("carol")
        val reader = newRole("reader", READ_ISSUE)
        val updater = newRole("updater", READ_ISSUE, UPDATE_ISSUE)
        val p1 = newProject("P1", userNamed("admin")) { fieldsSorted = true }
        val p2 = newProject("P2", alice)
        val p3 = newProject("P3", bob)
        val a = XdCustomFieldPrototype.new { name = "A"; ordinal = 2 }
        val b = XdCustomFieldPrototype.new { name = "B"; ordinal = 1 }
        val c = XdCustomFieldPrototype.new { name = "C"; ordinal = 3 }
        val allUsers = XdUsersBundle.new { containsAllUsersGroup = true }
        field(p1, a, 3)
        field(p1, c, 2) { updatableBy.add(devs) }
        field(p2, a) { bundle = allUsers }
        field(p2, c) { visibleTo.add(devs) }
        field(p2, b)
        field(p3, a) { bundle = XdUsersBundle.new() }
        field(p3, b, access = PRIVATE)
        grant(alice, updater, projectScope(p1))
        grant(alice, reader, projectScope(p2))
        grant(bob, updater, projectScope(p1))
        grant(bob, newRole("creator", CREATE_ISSUE), projectScope(p2))
        grant(bob, newRole("privateReader", READ_ISSUE, UPDATE_ISSUE, PRIVATE_READ_ISSUE), projectScope(p3))
        grant(carol, reader, projectScope(p3))
    }.also { awaitJobs() }

    private fun allUsersBundle() = XdUsersBundle.all().asSequence().first { it.containsAllUsersGroup }

    /**
     * Puts every query, for every CustomFieldsAccess value and every prototype, into one list so
     * that two implementations can be compared with a single assertEquals. The list order is fixed
     * by values() order and by the prototype query.
     */
    private fun answers(security: CustomFieldsSecurity, user: XdUser): List<Any> {
        val bundle = allUsersBundle()
        val prototypes = XdCustomFieldPrototype.all().toList()
        return CustomFieldsAccess.values().flatMap { access ->
            listOf(
                security.getPermittedProjectCustomFields(user, access).toSet(),
                security.getPermittedCustomFieldPrototypes(user, access).toSet(),
                security.getPermittedProjectCustomFields(user, bundle.entityId, access).toSet(),
                security.getPermittedCustomFieldPrototypes(user, bundle, access).toSet()
            ) + prototypes.map { security.getPermittedProjectCustomFields(user, access, it).toSet() }
        } + listOf(security.getPermittedAllUsersBundleProjectCustomFields(user)) +
            prototypes.flatMap { listOf(security.getProjectsToReadOperations(user, it), security.getProjectsToWriteOperations(user, it)) }
    }

    @Test
    fun `after boot the customFieldsSecurity bean answers readable and writable fields per user`() {
        bootFresh().use {
            scenario()
            transactional {
                val alice = userNamed("alice")
                // alice reads all of P1 and all of P2. She sees P2.C only because she is in devs,
                // and she sees nothing of P3. For writing she gets P1 alone, and P1.C is included
                // because devs may update it.
                assertEquals(setOf("P1.A", "P1.C", "P2.A", "P2.C", "P2.B"), cfs.getPermittedProjectCustomFields(alice, UNSORTED_READ).names())
                assertEquals(setOf("P1.A", "P1.C"), cfs.getPermittedProjectCustomFields(alice, UNSORTED_WRITE).names())
                val all = XdProjectCustomField.all().toSet()
                val root = userNamed("admin")
                // The admin gets every project field under every access mode.
                for (access in CustomFieldsAccess.values()) assertEquals(all, cfs.getPermittedProjectCustomFields(root, access).toSet())
            }
        }
    }

    @Test
    fun `cached answers follow permissions, private access, field groups, bundles and prototypes`() {
        bootFresh().use {
            scenario()
            transactional {
                val bob = userNamed("bob")
                val carol = userNamed("carol")
                val bundle = allUsersBundle()
                // bob reads P2.A and P2.B but not P2.C, since he is not in devs. He reads P3.B
                // through PRIVATE_READ_ISSUE, which carol lacks, so carol's read set further down
                // is just P3.A.
                assertEquals(setOf("P1.A", "P1.C", "P2.A", "P2.B", "P3.A", "P3.B"), cfs.getPermittedProjectCustomFields(bob, UNSORTED_READ).names())
                // For writing, bob gets P1.A but not P1.C, which only devs may update. He gets
                // P3.A but not P3.B, and nothing from P2.
                assertEquals(setOf("P1.A", "P3.A"), cfs.getPermittedProjectCustomFields(bob, UNSORTED_WRITE).names())
                assertEquals(setOf("P1.A", "P3.A"), cfs.getPermittedProjectCustomFieldSet(bob, UNSORTED_WRITE).names())
                assertEquals(setOf("A", "B", "C"), cfs.getPermittedCustomFieldPrototypes(bob, UNSORTED_READ).protoNames())
                assertEquals(setOf("A"), cfs.getPermittedCustomFieldPrototypes(bob, UNSORTED_WRITE).protoNames())
                assertEquals(setOf("P3.A"), cfs.getPermittedProjectCustomFields(carol, UNSORTED_READ).names())
                // Filtered by the all-users bundle, only P2.A qualifies, since it is the only
                // field that uses that bundle.
                assertEquals(setOf("P2.A"), cfs.getPermittedProjectCustomFields(bob, bundle.entityId, UNSORTED_READ).names())
                assertEquals(setOf<String>(), cfs.getPermittedProjectCustomFields(bob, bundle.entityId, UNSORTED_WRITE).names())
                assertEquals(setOf("A"), cfs.getPermittedCustomFieldPrototypes(bob, bundle, UNSORTED_READ).protoNames())
                assertEquals(setOf("P2.A"), cfs.getPermittedAllUsersBundleProjectCustomFields(bob).names())
                // carol reads only P3, whose user field uses an empty bundle rather than the
                // all-users one, so she gets nothing here.
                assertEquals(setOf<String>(), cfs.getPermittedAllUsersBundleProjectCustomFields(carol).names())
                assertEquals(setOf("P2.B", "P3.B"), cfs.getPermittedProjectCustomFields(bob, UNSORTED_READ, proto("B")).names())
                assertEquals(setOf<String>(), cfs.getPermittedProjectCustomFields(bob, UNSORTED_WRITE, proto("C")).names())
                // The map goes from project to the field's access level: P3.B is PRIVATE. P1 is
                // absent because it has no B field.
                assertEquals(mapOf("P2" to PUBLIC, "P3" to PRIVATE), cfs.getProjectsToReadOperations(bob, proto("B")).named())
                assertEquals(mapOf("P2" to PUBLIC), cfs.getProjectsToWriteOperations(bob, proto("B")).named())
                assertEquals(mapOf("P1" to PUBLIC, "P2" to PUBLIC, "P3" to PUBLIC), cfs.getProjectsToWriteOperations(bob, proto("A")).named())
                // Both C fields outside P1 are limited to devs, and P1.C is updatable only by
                // devs. bob is not in devs, so no project allows him to write C.
                assertEquals(mapOf<String, IssueFieldAccess>(), cfs.getProjectsToWriteOperations(bob, proto("C")).named())
            }
        }
    }

    @Test
    fun `before init the answers are computed from the store, sorted by ordinal when asked`() {
        bootFresh().use { context ->
            scenario()
            // This cache is created from the context but never initialised.
            val store = context.uninitialized()
            transactional {
                store.recalculate()
                store.recalculate(sequenceOf(userNamed("alice")))
                // data stays null even after both forms of recalculate.
                assertNull(store.data)
                val alice = userNamed("alice")
                assertEquals(answers(cfs, alice), answers(store, alice))
                // The key's hash must not depend on the insertion order of the set: {x, y} and {y,
                // x} have to hash the same.
                assertEquals(CacheResultCacheKey(alice, false, true, linkedSetOf("x", "y")).hashCode(),
                    CacheResultCacheKey(alice, false, true, linkedSetOf("y", "x")).hashCode())
                // Without data this call returns an empty set, even though the list-returning
                // calls below still give answers.
                assertEquals(setOf<String>(), store.getPermittedProjectCustomFieldSet(alice, UNSORTED_READ).names())
                // The expected order fits these sort values: P1 has fieldsSorted, so its fields
                // use their own ordinals (C=2, A=3). P2's fields use prototype ordinals (B=1, A=2,
                // C=3). Ranked together that gives B1, C2, A2, A3, C3.
                assertEquals(listOf("P2.B", "P1.C", "P2.A", "P1.A", "P2.C"),
                    store.getPermittedProjectCustomFields(alice, SORTED_READ).toList().map { "${it.project.name}.${it.prototype.name}" })
                // Prototypes come out in the order each one first appears in the sorted field list
                // (B, C, A). Sorting by prototype ordinal would give B, A, C instead.
                assertEquals(listOf("B", "C", "A"), store.getPermittedCustomFieldPrototypes(alice, SORTED_READ).toList().map { it.name })
            }
        }
    }

    @Test
    fun `recalculate picks up changed role permissions and group roles`() {
        bootFresh().use { context ->
            scenario()
            val cache = context.uninitialized()
            // init runs in its own transaction, so the cache holds the old answers before the
            // changes below are made.
            transactional { cache.init() }
            transactional {
                // After these grants, carol's reader role can read private fields, and devs
                // (alice) receive updater on P2.
                roleNamed("reader").addPermission(PRIVATE_READ_ISSUE)
                grant(groupNamed("devs"), roleNamed("updater"), projectScope(XdProject.all().asSequence().first { it.name == "P2" }))
            }
            awaitJobs()
            transactional {
                val carol = userNamed("carol")
                val alice = userNamed("alice")
                // Even after awaitJobs, this cache still gives carol's old answer until
                // recalculate is called on it.
                assertEquals(setOf("P3.A"), cache.getPermittedProjectCustomFields(carol, UNSORTED_READ).names())
                // Recalculating for carol only leaves alice's entry stale, as the next write check
                // shows. The full recalculate afterwards adds all of P2.
                cache.recalculate(sequenceOf(carol))
                assertEquals(setOf("P3.A", "P3.B"), cache.getPermittedProjectCustomFields(carol, UNSORTED_READ).names())
                assertEquals(setOf("P1.A", "P1.C"), cache.getPermittedProjectCustomFields(alice, UNSORTED_WRITE).names())
                cache.recalculate()
                assertEquals(setOf("P1.A", "P1.C", "P2.A", "P2.C", "P2.B"), cache.getPermittedProjectCustomFields(alice, UNSORTED_WRITE).names())
            }
        }
    }

    @Test
    fun `removed fields are left out unless asked for`() {
        bootFresh().use {
            scenario()
            transactional {
                val alice = userNamed("alice")
                val removed = XdProjectCustomField.all().toList().first { it.project.name == "P2" && it.prototype.name == "B" }
                // The field is deleted inside the same transaction that then queries it.
                removed.delete()
                assertTrue(removed !in cfs.getPermittedProjectCustomFields(alice, UNSORTED_READ).toSet())
                assertTrue(removed in cfs.getPermittedProjectCustomFields(alice, UNSORTED_READ_WITH_REMOVED).toSet())
                assertEquals(setOf<XdProjectCustomField>(), cfs.getPermittedProjectCustomFields(alice, UNSORTED_READ, proto("B")).toSet())
                assertEquals(setOf(removed), cfs.getPermittedProjectCustomFields(alice, UNSORTED_READ_WITH_REMOVED, proto("B")).toSet())
            }
            // Jobs are awaited before the context is closed.
            awaitJobs()
        }
    }
}
