/*
 * Serves GET permissions/cache as JSON, returning the logged-in user's permissions computed on
 * each request by a new CachedPermissionManager over the shared permission cache and local id
 * cache.
 */
package jetbrains.youtrack.security.gaprest

import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.permissionCache
import jetbrains.youtrack.security.cache.getLocalIdCache
import org.springframework.stereotype.Component

@Component
@Produces(value = ["application/json"])
@Path(value = "permissions")
public open class PermissionsResource : Resource<CachedPermission> {
    @GET
    @Path(value = "/cache")
    public fun getPermissionsCache(): List<CachedPermission> {
        return CachedPermissionManager(permissionCache, getLocalIdCache()).getCachedPermissions(loggedInUser)
    }
}
