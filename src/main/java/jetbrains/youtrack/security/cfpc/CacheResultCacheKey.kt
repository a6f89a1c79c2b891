/*
 * Cache key that combines a user, a sort flag, a read flag and permission names. Users are
 * compared by entity id and the names through setsAreEqual. The hash sums the name hashes, so
 * their order does not change it.
 */
package jetbrains.youtrack.security.cfpc

import jetbrains.youtrack.core.persistent.user.XdUser

internal class CacheResultCacheKey(private val user: XdUser,
                                   private val sorted: Boolean,
                                   private val read: Boolean,
                                   private val permissionNames: Set<String>) {

    override fun equals(other: Any?): Boolean {
        return other is CacheResultCacheKey && this.user.entityId == other.user.entityId
                && this.sorted == other.sorted
                && this.read == other.read
                && setsAreEqual(this.permissionNames, other.permissionNames)
    }

    override fun hashCode(): Int {
        val permissionNamesHashCode = user.entityId.hashCode() * 31 + permissionNames.sumOf { name: String -> name.hashCode() }
        // Multiplier: 257 when sorted, otherwise 62 for read and 48 for write.
        val rwCode = if (sorted) 257 else {
            31 + if (read) 31 else 17
        }
        return permissionNamesHashCode * rwCode
    }
}
