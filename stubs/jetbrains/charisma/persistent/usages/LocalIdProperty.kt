// Stand-in for the host's local id of an entity, in property form.
package jetbrains.charisma.persistent.usages

import kotlinx.dnq.XdEntity

val XdEntity.localId: Long get() = entityId.localId
