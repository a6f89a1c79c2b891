package jetbrains.youtrack.security.invalidation

/**
 * One step of a PermissionCacheInvalidationJob. getId returns a readable label for that step.
 */
interface PermissionInvalidationTask {
    fun execute()
    val id: String
}
