// Stand-in for the host's user tree: records and logs what it is asked to recalculate ("all" for everything).
package jetbrains.youtrack.api.search

import java.util.concurrent.CopyOnWriteArrayList
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import mu.KLogging

class UserTreeUpdater {
    val recalculated = CopyOnWriteArrayList<Any>()

    fun recalculate() {
        recalculated += "all"
        logger.info { "User tree recalculated" }
    }

    fun recalculate(entity: XdEntity) {
        recalculated += entity
        logger.info { "User tree recalculated for $entity" }
    }

    companion object : KLogging()
}

val userTreeUpdater: UserTreeUpdater get() = ServiceLocator.getBean<UserTreeUpdater>()
