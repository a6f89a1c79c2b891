// Stand-in for the host's integer configuration parameter, read from a Java system property.
package jetbrains.youtrack.core.configuration

class IntParameter(val name: String, private val default: Int) {
    fun get(): Int = System.getProperty(name)?.toIntOrNull() ?: default

    companion object {
        fun fromConfig(name: String, default: Int) = IntParameter(name, default)
    }
}
