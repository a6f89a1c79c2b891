// Stand-in for the host's custom field prototypes and their per-project fields.
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.IssueFieldAccess
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdLink
import kotlinx.dnq.xdLinkOrNull
import kotlinx.dnq.xdLinks
import kotlinx.dnq.xdProp

class XdCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdCustomFieldPrototype>("CustomFieldPrototype", ::XdCustomFieldPrototype)

    var name by xdProp("")
    var ordinal by xdProp(0)
    val instances by xdLinks(XdProjectCustomField, "prototype")
}

/** A private field is read and updated under the PRIVATE_ permissions. */
class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdProjectCustomField>("ProjectCustomField", ::XdProjectCustomField)

    var prototype: XdCustomFieldPrototype by xdLink("instances")
    var project: XdProject by xdLink()
    var access by xdProp(IssueFieldAccess.PUBLIC)
    var bundle: XdBundle<*>? by xdLinkOrNull("projectFieldUsages")
    var ordinal by xdProp(0)
    val visibleTo by xdLinks(XdUserGroup)
    val updatableBy by xdLinks(XdUserGroup)
    val readPermissionName: String
        get() = (if (access == IssueFieldAccess.PRIVATE) Permission.PRIVATE_READ_ISSUE else Permission.READ_ISSUE).name
    val writePermissionName: String
        get() = (if (access == IssueFieldAccess.PRIVATE) Permission.PRIVATE_UPDATE_ISSUE else Permission.UPDATE_ISSUE).name
}
