/*
 * Swaps any empty array for a new empty one; others pass through.
 */
package jetbrains.youtrack.security.collections

inline fun <reified T> Array<T>.unifyEmpty(): Array<T> = if (this.isEmpty()) arrayOf() else this
