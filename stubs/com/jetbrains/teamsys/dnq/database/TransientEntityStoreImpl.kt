// Stand-in for the data layer's store: thread-bound sessions over the in-memory store, flush listeners.
package com.jetbrains.teamsys.dnq.database

import java.util.concurrent.CopyOnWriteArrayList
import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.TransientStoreSessionListener
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntity
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.entitystore.PersistentStoreTransaction

class TransientEntityStoreImpl : TransientEntityStore {
    /**
     * Each instance here creates its own in-memory store, unlike the real class, which is handed a
     * file-backed Xodus persistent store through its persistentStore property.
     */
    override val persistentStore = PersistentEntityStoreImpl()
    private val listeners = CopyOnWriteArrayList<TransientStoreSessionListener>()
    private val syncListeners = CopyOnWriteArrayList<Pair<String, (EntityChangeType, TransientEntity) -> Unit>>()

    inner class Session(val txn: PersistentStoreTransaction) : TransientStoreSession {
        val store get() = this@TransientEntityStoreImpl

        override fun newEntity(entity: PersistentEntity) = TransientEntity(entity.id)

        /** Sync listeners of each added or updated entity's type run first, then every flush listener. */
        override fun flush() {
            val changes = txn.flush().map { TransientEntityChange(it.type, TransientEntity(it.id), it.properties, it.links) }
            if (changes.isEmpty()) return
            for (change in changes) {
                val entity = change.transientEntity
                syncListeners.filter { it.first == entity.type && change.changeType != EntityChangeType.REMOVE }
                    .forEach { it.second(change.changeType, entity) }
            }
            listeners.forEach { it.flushed(this, changes.toMutableSet()) }
        }
    }

    override fun addListener(listener: TransientStoreSessionListener) {
        listeners += listener
    }

    fun addSyncListener(entityType: String, listener: (EntityChangeType, TransientEntity) -> Unit) {
        syncListeners += entityType to listener
    }

    /** Opens a session, runs the block, flushes and closes; inside an open session it just runs the block. */
    fun <T> transactional(block: () -> T): T {
        if (threadSession.get() != null) return block()
        val session = Session(persistentStore.beginTransaction())
        threadSession.set(session)
        PersistentStoreTransaction.bind(session.txn)
        try {
            return block().also { session.flush() }
        } finally {
            session.txn.abort()
            threadSession.set(null)
            PersistentStoreTransaction.bind(null)
        }
    }

    companion object {
        internal val threadSession = ThreadLocal<Session?>()
    }
}

fun TransientEntityStore.getThreadSessionOrThrow(): TransientStoreSession =
    TransientEntityStoreImpl.threadSession.get()?.takeIf { it.store === this } ?: throw IllegalStateException("No session on this thread")

fun PersistentEntityStoreImpl.getCurrentTransactionOrThrow(): PersistentStoreTransaction = currentTransaction

object TransientStoreUtil {
    fun isRemoved(entity: Entity) = entity.isRemoved
}
