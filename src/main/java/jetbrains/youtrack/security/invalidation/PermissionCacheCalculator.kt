package jetbrains.youtrack.security.invalidation

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.job.AbstractLocalJobProcessor
import org.springframework.stereotype.Service

/**
 * A service to order permission cache invalidation.
 */
@Service("permissionCacheCalculator")
@LocalScoped
class PermissionCacheCalculator(threadPool: PermissionCacheJobThreadPool) :
  AbstractLocalJobProcessor<PermissionCacheInvalidationJob>(threadPool)
