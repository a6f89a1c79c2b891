// Stand-in for the host's users, groups, roles, assigned roles and their three scopes.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdLink
import kotlinx.dnq.xdLinks
import kotlinx.dnq.xdProp

/** A user or a group: what an assigned role is held by. */
abstract class XdAuthorityHolder(entity: Entity) : XdEntity(entity) {
    val grantedRoles by xdLinks(XdAssignedRole, "holder")
}

/** A user marked as root reads back as XdSuperUser. */
open class XdUser(entity: Entity) : XdAuthorityHolder(entity) {
    companion object : XdEntityType<XdUser>("User", { if (it.getProperty("root") == true) XdSuperUser(it) else XdUser(it) }) {
        val allUsers get() = all()
    }

    var login by xdProp("")
    var fullName by xdProp("")
    var email by xdProp<String?>(null)
    var banned by xdProp(false)
    var type: XdUserType by xdLink(default = { XdUserType.STANDARD })
    val groups by xdLinks(XdUserGroup, "users")
    /** The restricted helpdesk projects a reporter may use. */
    val helpdeskProjects by xdLinks(XdProject)
    var hasTwoFactorAuthentication by xdProp(false)
    var requireTwoFactorAuthentication by xdProp(false)
    var system by xdProp(false)
    var service by xdProp(false)

    fun isSystem() = system

    fun isService() = service
}

class XdSuperUser(entity: Entity) : XdUser(entity)

class XdUserType(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdUserType>("UserType", ::XdUserType) {
        val STANDARD = enumEntry(0)
        val REPORTER = enumEntry(1)
        val entries get() = listOf(STANDARD, REPORTER)
    }
}

class XdUserGroup(entity: Entity) : XdAuthorityHolder(entity) {
    companion object : XdEntityType<XdUserGroup>("UserGroup", ::XdUserGroup)

    var name by xdProp("")
    var addNewUser by xdProp(false)
    var allUsersGroup by xdProp(false)
    val users by xdLinks(XdUser, "groups")
}

/** The role's permissions are kept by id in the property "permissionIds". */
class XdRole(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdRole>("Role", ::XdRole)

    var name by xdProp("")
    var description by xdProp<String?>(null)
    private var permissionIds by xdProp<Set<Long>>(emptySet())
    val permissions: Set<Permission> get() = Permission.values().filterTo(LinkedHashSet()) { it.id in permissionIds }

    fun addPermission(permission: Permission) {
        permissionIds = permissionIds + permission.id
    }
}

class XdAssignedRole(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdAssignedRole>("UserRole", ::XdAssignedRole)

    var holder: XdAuthorityHolder by xdLink("grantedRoles")
    var role: XdRole by xdLink()
    var scope: XdScope by xdLink()
}

abstract class XdScope(entity: Entity) : XdEntity(entity)

class XdGlobalScope(entity: Entity) : XdScope(entity) {
    companion object : XdEntityType<XdGlobalScope>("GlobalScope", ::XdGlobalScope) {
        fun get() = all().asSequence().firstOrNull() ?: new()
    }
}

class XdProjectScope(entity: Entity) : XdScope(entity) {
    companion object : XdEntityType<XdProjectScope>("ProjectScope", ::XdProjectScope)

    var project: XdProject by xdLink()
}

class XdOrganizationScope(entity: Entity) : XdScope(entity) {
    companion object : XdEntityType<XdOrganizationScope>("OrganizationScope", ::XdOrganizationScope)

    var organization: XdOrganization by xdLink()
}
