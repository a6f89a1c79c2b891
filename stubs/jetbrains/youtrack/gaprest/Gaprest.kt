// Stand-in for the host's REST layer access to the booted store.
package jetbrains.youtrack.gaprest

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.youtrack.spring.runtime.ServiceLocator

val transientEntityStore: TransientEntityStoreImpl get() = ServiceLocator.getBean<TransientEntityStoreImpl>()
