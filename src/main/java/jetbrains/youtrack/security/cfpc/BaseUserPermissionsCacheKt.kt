@file:JvmName("BaseUserPermissionsCacheKt")

package jetbrains.youtrack.security.cfpc

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.exodus.kotlin.notNull
import jetbrains.youtrack.core.persistent.getCachedValue
import jetbrains.youtrack.core.persistent.issue.XdProject

/**
 * Memoized per transaction and field entity id, so repeated lookups in one transaction read the
 * entity once. notNull rejects a null result instead of returning it.
 */
internal fun XdProjectCustomField.getReadPermissionName(txn: PersistentStoreTransaction): String =
        getCachedValue(txn, { TxnCacheKey(TxnCacheType.READ_PERMISSION, this.entityId) }) { this.readPermissionName }.notNull

internal fun XdProjectCustomField.getWritePermissionName(txn: PersistentStoreTransaction): String =
        getCachedValue(txn, { TxnCacheKey(TxnCacheType.WRITE_PERMISSION, this.entityId) }) { this.writePermissionName }.notNull

internal fun XdProjectCustomField.getProject(txn: PersistentStoreTransaction): XdProject =
        getCachedValue(txn, { TxnCacheKey(TxnCacheType.PROJECT, this.entityId) }) { this.project }.notNull

/**
 * Order-insensitive equality; equal size plus containment is enough because sets hold no
 * duplicates.
 */
internal fun setsAreEqual(left: Set<*>, right: Set<*>) = left.size == right.size && right.all { left.contains(it) }
