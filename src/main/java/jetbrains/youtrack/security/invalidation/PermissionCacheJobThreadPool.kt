/*
 * Declares the Spring-managed pool that runs permission cache work, sized from configuration. It
 * also gives a lookup for the PermissionCacheCalculator bean from the service locator.
 */
package jetbrains.youtrack.security.invalidation

import java.util.Locale
import jetbrains.youtrack.core.configuration.IntParameter
import jetbrains.youtrack.core.job.AbstractJobThreadPool
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

@Component
class PermissionCacheJobThreadPool : AbstractJobThreadPool("permission-cache-calculator", maxPoolSize)

/**
 * A new parameter is built on each access; its default of 1 gives a single thread when nothing is
 * configured.
 */
internal val maxPoolSize: IntParameter get() = IntParameter.fromConfig("jetbrains.youtrack.security.invalidation.threads", 1)

// Bean name is the simple class name with its first letter lower-cased
val permissionCacheCalculator: PermissionCacheCalculator
    get() = ServiceLocator.getBean(PermissionCacheCalculator::class.java.simpleName.let { it.take(1).lowercase(Locale.ROOT) + it.drop(1) }) as PermissionCacheCalculator
