// Stand-in for the store library's set decorator, backed by the JDK's HashSet.
package jetbrains.exodus.core.dataStructures.decorators

open class HashSetDecorator<E> : java.util.HashSet<E>()
