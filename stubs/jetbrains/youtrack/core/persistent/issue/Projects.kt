// Stand-in for the host's projects and project types.
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdOrganization
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdLink
import kotlinx.dnq.xdLinkOrNull
import kotlinx.dnq.xdProp

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdProject>("Project", ::XdProject)

    var name by xdProp("")
    var shortName by xdProp("")
    var archived by xdProp(false)
    var restricted by xdProp(false)
    var fieldsSorted by xdProp(false)
    var type: XdProjectType by xdLink(default = { XdProjectType.STANDARD })
    var organization: XdOrganization? by xdLinkOrNull("projects")
    var leader: XdUser by xdLink()
}

class XdProjectType(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdProjectType>("ProjectType", ::XdProjectType) {
        val STANDARD = enumEntry(0)
        val HELPDESK = enumEntry(1)
        val entries get() = listOf(STANDARD, HELPDESK)
    }
}
