// Stand-in for the data layer's reflection helpers: entity types of classes, names of properties, lookup by id.
package kotlinx.dnq.util

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.PersistentEntityId
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty

/** The entity type held by the class's companion object. */
@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> entityTypeOf(type: Class<T>): XdEntityType<T> = type.getField("Companion").get(null) as XdEntityType<T>

inline fun <reified T : XdEntity> getEntityType(): XdEntityType<T> = entityTypeOf(T::class.java)

/** The store keeps properties and links under their Kotlin names. */
fun KProperty<*>.getDBName(entityType: XdEntityType<*>): String = name

fun <T : XdEntity> XdEntityType<T>.findById(id: String): T = TransientEntity(PersistentEntityId.parse(id)).toXd()
