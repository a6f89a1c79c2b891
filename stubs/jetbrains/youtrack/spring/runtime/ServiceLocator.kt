// Stand-in for the host's bean lookup, bound to the booted Spring context.
package jetbrains.youtrack.spring.runtime

import org.springframework.context.ApplicationContext

object ServiceLocator {
    @Volatile
    lateinit var context: ApplicationContext

    fun getBean(name: String): Any = context.getBean(name)

    inline fun <reified T> getBean(): T = context.getBean(T::class.java)
}
