package jetbrains.youtrack.security.invalidation

import jetbrains.youtrack.core.job.AbstractJobThreadPool
import org.springframework.stereotype.Component

/**
 * Pool size comes from configuration and defaults to one thread.
 */
@Component
class PermissionCacheJobThreadPool : AbstractJobThreadPool("permission-cache-calculator", maxPoolSize)
