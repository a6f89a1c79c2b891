/*
 * Collects filters for a principal from every AllowedPermissionFilterProvider bean. When no
 * provider is registered, the list stays empty.
 */
package jetbrains.youtrack.security.cache

import jetbrains.youtrack.core.security.cache.AllowedPermissionFilter
import jetbrains.youtrack.core.security.cache.AllowedPermissionFilterProvider

import kotlinx.dnq.XdEntity

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
open class AllowedPermissionFilters {

    @Autowired(required = false)
    var filterProviders: List<AllowedPermissionFilterProvider> = emptyList()

    /**
     * Rebuilt on each call in provider order, and any provider returning null adds nothing.
     */
    fun getFilters(principal: XdEntity): Iterable<AllowedPermissionFilter> =
            filterProviders.mapNotNull { it.getFilter(principal) }
}
