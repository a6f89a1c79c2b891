package jetbrains.youtrack.security.cfpc

import jetbrains.exodus.entitystore.EntityId

/**
 * Cache key made of the cache type together with an entity id.
 */
internal class TxnCacheKey(private val cacheType: TxnCacheType, private val id: EntityId) {
  override fun equals(other: Any?) = other is TxnCacheKey && this.cacheType == other.cacheType && id == other.id

  /**
   * Hashes only the type and id that equals compares, so equal keys always hash alike.
   */
  override fun hashCode() = cacheType.hashCode() * 257 + id.hashCode()
}
