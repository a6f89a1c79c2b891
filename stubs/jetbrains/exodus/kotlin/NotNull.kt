// Stand-in for the store library's Kotlin helper that rejects null.
package jetbrains.exodus.kotlin

val <T> T?.notNull: T get() = this ?: throw NullPointerException("Value is null")
