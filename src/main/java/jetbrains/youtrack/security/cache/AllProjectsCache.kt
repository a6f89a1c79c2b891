/*
 * Keeps name-sorted snapshots of all projects and of the non-archived ones, plus a set of archived
 * projects. They are rebuilt by invalidate(), which runs once the application reaches
 * SPRING_INITIALIZED and again whenever other code calls it. Each rebuild swaps in new
 * unmodifiable sets, and @Volatile makes the new references visible across threads.
 */
package jetbrains.youtrack.security.cache

import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.OnApplicationState
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.issue.XdProject

import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toSet

import org.springframework.stereotype.Component

import java.util.Collections
import java.util.HashSet
import java.util.LinkedHashSet

@Component
@LocalScoped
class AllProjectsCache : AppLifecycleListener {
    @Volatile
    private lateinit var all: Set<XdProject>

    @Volatile
    private lateinit var allButArchived: Set<XdProject>

    @Volatile
    lateinit var archived: Set<XdProject>

    @OnApplicationState(ApplicationState.SPRING_INITIALIZED)
    fun changed() {
        invalidate()
    }

    fun invalidate() {
        val projectsSorted = XdProject.all().sortedBy(XdProject::name).toSet()

        val withoutArchived = LinkedHashSet<XdProject>()
        // A HashSet keeps no insertion order, so archived, unlike the other two sets, does not
        // keep the name order.
        val allArchived = HashSet<XdProject>()
        for (p in projectsSorted) {
            if (p.archived) {
                allArchived.add(p)
            } else {
                withoutArchived.add(p)
            }
        }
        // Copying into a LinkedHashSet keeps the order produced by the sortedBy query.
        all = Collections.unmodifiableSet(LinkedHashSet(projectsSorted))
        allButArchived = Collections.unmodifiableSet(withoutArchived)
        archived = Collections.unmodifiableSet(allArchived)
    }

    val projectCount: Int
        get() = all.size

    /**
     * Projects are ordered by name, and with includeArchived false the archived ones are left out.
     */
    fun getAllProjectsSorted(includeArchived: Boolean) = if (includeArchived) all else allButArchived
}
