// Stand-in for the host's local id of an entity, in extension function form.
package jetbrains.charisma.persistent.usages

import kotlinx.dnq.XdEntity

fun XdEntity.getLocalId(): Long = entityId.localId
