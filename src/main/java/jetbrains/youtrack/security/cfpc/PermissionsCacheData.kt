/*
 * Builds a cache of custom field permission data keyed by user handler, reusing the previous
 * instance's map when a source is given. Both constructors look up the HubSecurity bean, take a
 * fresh custom field snapshot and run calculate. calculate groups users by handler and stores one
 * data object per handler. Handlers whose access objects are equal as map keys share that data
 * object. A full rebuild also drops entries for handlers no longer seen, while an incremental one
 * only adds or replaces. Super users get one shared data object, and other handlers missing from
 * the map get data built on demand.
 */
package jetbrains.youtrack.security.cfpc

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import jetbrains.youtrack.core.persistent.user.XdSuperUser
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.cache.Handler
import jetbrains.youtrack.security.HubSecurity
import jetbrains.youtrack.security.cache.HandlerImpl
import jetbrains.youtrack.security.cache.PermissionCacheImpl
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList

import mu.KLogging

import org.springframework.beans.factory.BeanCreationNotAllowedException

@Suppress("EXPERIMENTAL_API_USAGE")
class PermissionsCacheData {
  companion object : KLogging()

  private val pcfSnapshot: ProjectCustomFieldsSnapshot
  private val userPermissions: MutableMap<Handler, BasePermissionsData>
  private val superUserPermissions: SuperUserHubPermissionsData

  private val hubSecurity: HubSecurity

  constructor(source: PermissionsCacheData?) {
    // bean name is the class simple name with a lowercase first letter
    val className = HubSecurity::class.java.simpleName
    hubSecurity = ServiceLocator.getBean(className.take(1).lowercase(Locale.ROOT) + className.drop(1)) as HubSecurity
    val start = System.currentTimeMillis()
    logger.debug("Rebuilding custom field permission cache...")
    // The map is shared with the source, not copied, so entries written here are also seen through
    // the source instance.
    this.userPermissions = source?.userPermissions ?: ConcurrentHashMap()
    pcfSnapshot = ProjectCustomFieldsSnapshot()
    logger.debug { "Custom field snapshot built in ${System.currentTimeMillis() - start} ms" }
    calculate(null)
    superUserPermissions = SuperUserHubPermissionsData(pcfSnapshot)
  }

  constructor(source: PermissionsCacheData?, recalculateFor: Sequence<XdUser>) {
    val className = HubSecurity::class.java.simpleName
    hubSecurity = ServiceLocator.getBean(className.take(1).lowercase(Locale.ROOT) + className.drop(1)) as HubSecurity
    logger.debug("Updating custom field permission cache incrementally...")
    logger.trace { "Adding cache entries for (listing up to first 10 users only) " + recalculateFor.take(10).map { it.login }.joinToString() }
    this.userPermissions = source?.userPermissions ?: ConcurrentHashMap()
    pcfSnapshot = ProjectCustomFieldsSnapshot()
    calculate(recalculateFor)
    superUserPermissions = SuperUserHubPermissionsData(pcfSnapshot)
  }

  fun getPermissionsData(user: XdUser, permissionCache: PermissionCacheImpl): BasePermissionsData {
    return if (user is XdSuperUser) {
      superUserPermissions
    } else {
      val handle = permissionCache.getUserHandle(user)
      // A handle not yet cached gets data built from its own new snapshot rather than the shared
      // pcfSnapshot, and the result is stored for later calls.
      userPermissions.getOrPut(handle) {
        HubPermissionsData(user.entityId, handle, ProjectCustomFieldsSnapshot())
      }
    }
  }

  private fun calculate(users: Sequence<XdUser>?) {
    val actualUsers = users ?: XdUser.allUsers.asSequence()
    val start = System.currentTimeMillis()
    val roughHandles = HashMap<Handler, CustomFieldAccessHandler>()
    val fineHandles = HashMap<CustomFieldAccessHandler, BasePermissionsData>()
    var counter = 0
    var handlerCounter = 0
    val handlers = HashSet<Handler>()
    val handlersWithUser = mutableListOf<Pair<XdUser, Handler>>()
    // Only the first user seen for each handler is kept. For example, three users with the same
    // handler give one pair, while counter reaches 3.
    for (user in actualUsers) {
      val handler = HandlerImpl.getHandler(user)
      if (handlers.add(handler)) {
        handlersWithUser.add(user to handler)
      }
      counter += 1
    }
    for ((user, handle) in handlersWithUser) {
      handlerCounter += 1
      try {
        val fieldHandle = roughHandles.getOrPut(handle) {
          CustomFieldAccessHandler(hubSecurity, handle, user.groups.toList(), pcfSnapshot)
        }
        // Handlers whose CustomFieldAccessHandler keys are equal in this map share one
        // HubPermissionsData, built from the first such user.
        val data = fineHandles.getOrPut(fieldHandle) {
          HubPermissionsData(user.entityId, handle, pcfSnapshot)
        }
        userPermissions[handle] = data
      } catch (exception: BeanCreationNotAllowedException) {
        throw exception
      } catch (exception: Exception) {
        logger.warn("Failed to build permission cache record for user ${user.login}", exception)
      }
    }
    // Orphans are removed only on a full rebuild, because on an incremental run the handlers set
    // covers just the given users.
    if (users == null) try {
      userPermissions.keys.removeIf { it !in handlers }
    } catch (exception: Exception) {
      logger.warn("Failed to clear orphans in cfpc", exception)
    }
    logger.info("Custom field permission cache for $counter users ($handlerCounter handlers) built in ${System.currentTimeMillis() - start} ms")
    logger.debug { "CFPC: [Field snapshots: ${pcfSnapshot.projectCustomFields.size}, Rough handles: ${roughHandles.size}, Fine handles: ${fineHandles.size}]" }
  }
}
