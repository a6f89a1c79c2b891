/*
 * Invalidation task with id "queryCache" that fetches the query-caching security decorator from
 * the service locator on each execution and invalidates it.
 */
package jetbrains.youtrack.security.invalidation

import java.util.Locale

import jetbrains.youtrack.security.QueryCachingSecurityDecorator
import jetbrains.youtrack.spring.runtime.ServiceLocator

object InvalidateSecurityQueryCache : PermissionInvalidationTask {
    override val id: String = "queryCache"

    // the bean is looked up by the decapitalized simple class name
    private val queryCache: QueryCachingSecurityDecorator
        get() = ServiceLocator.getBean(QueryCachingSecurityDecorator::class.java.simpleName.let {
            // For example "QueryCachingSecurityDecorator" becomes "queryCachingSecurityDecorator";
            // Locale.ROOT keeps the result independent of the default locale.
            it.take(1).lowercase(Locale.ROOT) + it.drop(1)
        }) as QueryCachingSecurityDecorator

    override fun execute() = queryCache.invalidate()
}
