/*
 * Keeps the project-id comparator's name map current by recording each project's local id and
 * current name when the project is added or updated. Since addProject puts into a map, an update
 * replaces the earlier name for that id.
 */
package jetbrains.youtrack.security.cache

import jetbrains.charisma.persistent.usages.getLocalId
import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.core.persistent.issue.XdProject

import org.springframework.stereotype.Service

@Service
open class ProjectIdComparatorListener : SelfRegisteredXdListener<XdProject>() {

    override fun addedSync(added: XdProject) {
        getProjectIDComparator().addProject(added.getLocalId(), added.name)
    }

    override fun updatedSync(old: XdProject, current: XdProject) {
        getProjectIDComparator().addProject(current.getLocalId(), current.name)
    }
}
