// Stand-in for the host's value bundles of custom fields, among them bundles of users.
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdLinks
import kotlinx.dnq.xdProp

abstract class XdBundle<T : XdEntity>(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdBundle<*>>("Bundle")

    val projectFieldUsages by xdLinks(XdProjectCustomField, "bundle")
}

class XdUsersBundle(entity: Entity) : XdBundle<XdUser>(entity) {
    companion object : XdEntityType<XdUsersBundle>("UsersBundle", ::XdUsersBundle)

    var containsAllUsersGroup by xdProp(false)
    val groups by xdLinks(XdUserGroup)
    val individuals by xdLinks(XdUser)
}
