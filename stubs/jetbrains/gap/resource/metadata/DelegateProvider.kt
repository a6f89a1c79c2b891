// Stand-in for the host's REST objects: properties kept in a map through delegates, serialized as JSON.
package jetbrains.gap.resource.metadata

import com.fasterxml.jackson.annotation.JsonIgnore
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class DelegateProvider<T> {
    private val values = HashMap<String, Any?>()

    @JsonIgnore
    abstract fun isAccessible(): Boolean

    internal fun read(name: String) = values[name]

    internal fun write(name: String, value: Any?) = values.set(name, value)
}

@Suppress("UNCHECKED_CAST")
fun <V> delegate() = object : ReadWriteProperty<DelegateProvider<*>, V> {
    override fun getValue(thisRef: DelegateProvider<*>, property: KProperty<*>) =
        (thisRef.read(property.name) ?: throw IllegalStateException("${property.name} is not set")) as V

    override fun setValue(thisRef: DelegateProvider<*>, property: KProperty<*>, value: V) = thisRef.write(property.name, value)
}

@Suppress("UNCHECKED_CAST")
fun <V> nullableDelegate() = object : ReadWriteProperty<DelegateProvider<*>, V?> {
    override fun getValue(thisRef: DelegateProvider<*>, property: KProperty<*>) = thisRef.read(property.name) as V?

    override fun setValue(thisRef: DelegateProvider<*>, property: KProperty<*>, value: V?) = thisRef.write(property.name, value)
}
