package jetbrains.youtrack.security.invalidation

/**
 * One step of a PermissionCacheInvalidationJob. id is a readable label for that step.
 */
interface PermissionInvalidationTask {
    fun execute()
    val id: String
}
