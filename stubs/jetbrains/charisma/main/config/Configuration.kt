// Stand-in for the host's configuration: parameters are Java system properties.
package jetbrains.charisma.main.config

object ConfigurationParameter {
    fun getParameter(name: String): String? = System.getProperty(name)

    fun getParameter(name: String, default: String): String = System.getProperty(name, default)
}

object ConfigurationUtil {
    val isYoutrackHosted: Boolean get() = System.getProperty("jetbrains.youtrack.hosted") == "true"
}
