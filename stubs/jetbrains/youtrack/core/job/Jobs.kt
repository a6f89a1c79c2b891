// Stand-in for the host's local jobs: thread pools and a processor that skips a job whose group is already waiting.
package jetbrains.youtrack.core.job

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import jetbrains.youtrack.core.configuration.IntParameter
import mu.KLogging

abstract class LocalJob {
    abstract fun execute()
}

class JobExclusionGroup(vararg ids: String) {
    private val ids = ids.toList()

    override fun equals(other: Any?) = other is JobExclusionGroup && other.ids == ids
    override fun hashCode() = ids.hashCode()
    override fun toString() = ids.joinToString()
}

/** Runs jobs on as many daemon threads as the parameter gives. */
abstract class AbstractJobThreadPool(val name: String, size: IntParameter) {
    private val count = AtomicInteger()
    val executor = Executors.newFixedThreadPool(size.get()) { Thread(it, "$name-${count.incrementAndGet()}").apply { isDaemon = true } }!!
}

abstract class AbstractLocalJobProcessor<T : LocalJob>(private val threadPool: AbstractJobThreadPool) {
    private val lock = Object()
    private val waiting = HashSet<JobExclusionGroup>()
    private var unfinished = 0

    /** Returns false, and queues nothing, when a job of an equal group is still waiting to start. */
    fun submitExclusively(job: T, group: JobExclusionGroup): Boolean {
        synchronized(lock) {
            if (!waiting.add(group)) return false
            unfinished++
        }
        threadPool.executor.execute {
            synchronized(lock) { waiting.remove(group) }
            try {
                job.execute()
            } catch (e: Exception) {
                logger.error(e) { "Job of group $group failed" }
            } finally {
                synchronized(lock) {
                    unfinished--
                    lock.notifyAll()
                }
            }
        }
        return true
    }

    /** Waits until every submitted job has finished; false when the timeout passed first. */
    fun waitUntilIdle(timeoutMillis: Long = 30_000): Boolean {
        val end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        synchronized(lock) {
            while (unfinished > 0) {
                val left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime())
                if (left <= 0) return false
                lock.wait(left)
            }
        }
        return true
    }

    companion object : KLogging()
}
