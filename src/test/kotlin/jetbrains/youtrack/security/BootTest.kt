/*
 * Checks what booting a store sets up on first start: the default roles, an admin and a guest
 * user, a Registered Users group holding the Observer role at global scope, and an all-users
 * group. It then boots the same store again and checks that nothing is added a second time. The
 * second test shows that system properties set before a fresh boot change the guest ban and the
 * root account. Each boot is closed by use, and every check runs inside a transactional block.
 */
package jetbrains.youtrack.security

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdGlobalScope
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdSuperUser
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.spring.runtime.boot
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.first
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BootTest {
    @Test
    fun `first start creates the default permission scheme and a second boot does not repeat it`() {
        // Both boots share this one store instance, so the second boot sees everything the first
        // one wrote.
        val store = TransientEntityStoreImpl()
        boot(store).use {
            transactional {
                // associateBy keys the roles by name, and getValue throws when a name is missing.
                // A missing default role therefore fails the test with an exception rather than an
                // assertion.
                val roles = XdRole.all().toList().associateBy { it.name }
                // The system-admin role must hold every Permission value, while Observer holds
                // READ_ISSUE and nothing else.
                assertEquals(Permission.values().toSet(), roles.getValue(DefaultRole.SYSTEM_ADMIN.roleName).permissions)
                assertEquals(setOf(Permission.READ_ISSUE), roles.getValue(DefaultRole.OBSERVER.roleName).permissions)
                val users = XdUser.all().toList().associateBy { it.login }
                val admin = users.getValue("admin")
                val guest = users.getValue("guest")
                assertTrue(admin is XdSuperUser)
                // On a default first start the admin's password is the literal "admin".
                assertTrue(PasswordGenerator.matches(admin, "admin"))
                assertEquals("Guest", guest.fullName)
                assertFalse(guest.banned)
                val registered = XdUserGroup.all().asSequence().first { it.name == "Registered Users" }
                assertTrue(registered.addNewUser)
                // first() takes the group's first granted role. The checks below pin that role to
                // Observer at global scope.
                val observer = registered.grantedRoles.first()
                assertEquals(DefaultRole.OBSERVER.roleName, observer.role.name)
                assertTrue(observer.scope is XdGlobalScope)
                assertTrue(XdUserGroup.all().asSequence().any { it.allUsersGroup })

                assertTrue(security.hasPermission(admin, Permission.UPDATE_ISSUE))
                assertTrue(security.hasPermissionInGlobalProject(admin, Permission.UPDATE_ISSUE))
                // none checks every Permission value, so a single permission granted to the guest
                // fails this assertion.
                assertTrue(Permission.values().none { security.hasPermission(guest, it) })
            }
        }
        boot(store).use {
            transactional {
                // After a repeated boot there are still exactly two users and two role
                // assignments. Any repeat of the first-start setup would raise these counts.
                assertEquals(2, XdUser.all().size())
                assertEquals(2, XdAssignedRole.all().size())
            }
        }
    }

    @Test
    fun `first start reads the guest-banned and root parameters, the root password included`() {
        // The ban flag is passed as uppercase "TRUE", and the guest is still found banned below.
        val parameters = mapOf("jetbrains.youtrack.guest.banned" to "TRUE", "jetbrains.youtrack.root.login" to "boss", "root.email" to "boss@example.com",
            "jetbrains.youtrack.root.password" to "secret")
        // System properties are global to the JVM. They are set before bootFresh so the first
        // start reads them, and they are removed again in the finally block.
        parameters.forEach { (name, value) -> System.setProperty(name, value) }
        try {
            bootFresh().use {
                transactional {
                    assertTrue(userNamed("guest").banned)
                    val root = userNamed("boss")
                    assertTrue(root is XdSuperUser)
                    assertEquals("boss@example.com", root.email)
                    assertTrue(PasswordGenerator.matches(root, "secret"))
                    assertTrue(security.hasPermission(root, Permission.UPDATE_ISSUE))
                }
            }
        } finally {
            // Clearing the properties in finally means later boots get the defaults even when an
            // assertion above fails.
            parameters.keys.forEach { System.clearProperty(it) }
        }
    }
}
