/*
 * Kinds of per-transaction cache entry, each paired with an entity id in TxnCacheKey.
 */
package jetbrains.youtrack.security.cfpc

internal enum class TxnCacheType {
  READ_PERMISSION,
  WRITE_PERMISSION,
  PROJECT
}
