// Stand-in for the host's root marking and removal scheduling flags.
package jetbrains.youtrack.persistent

import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity

/** The user reads back as XdSuperUser from then on. */
fun XdUser.markAsRoot() = entity.setProperty("root", true)

val XdEntity.scheduledForRemoval: Boolean get() = entity.getProperty("scheduledForRemoval") == true
