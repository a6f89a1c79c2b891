// Stand-in for the host's local id of an entity, in function form.
package jetbrains.charisma.persistent.usages

import kotlinx.dnq.XdEntity

fun getLocalId(entity: XdEntity): Long = entity.entityId.localId
