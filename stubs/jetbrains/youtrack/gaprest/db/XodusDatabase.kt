// Stand-in for the host's REST entity wrapper: fills a REST object's settable properties from an entity, "id" from its id.
package jetbrains.youtrack.gaprest.db

import jetbrains.exodus.entitystore.Entity

object XodusDatabase {
    fun <T> wrap(type: Class<T>, entity: Entity): T = type.getDeclaredConstructor().newInstance().also { wrapped ->
        for (setter in type.methods.filter { it.name.startsWith("set") && it.parameterCount == 1 }) {
            val name = setter.name.removePrefix("set").replaceFirstChar { it.lowercase() }
            val value = if (name == "id") entity.id.toString() else entity.getProperty(name)
            if (setter.parameterTypes[0].isInstance(value)) setter.invoke(wrapped, value)
        }
    }
}
