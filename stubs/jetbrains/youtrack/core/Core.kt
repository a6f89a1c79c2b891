// Stand-in for the host's transaction helpers, working on the booted store.
package jetbrains.youtrack.core

import com.jetbrains.teamsys.dnq.database.getThreadSessionOrThrow
import jetbrains.youtrack.gaprest.transientEntityStore

fun <T> transactional(block: () -> T): T = transientEntityStore.transactional(block)

fun flush() = transientEntityStore.getThreadSessionOrThrow().flush()
