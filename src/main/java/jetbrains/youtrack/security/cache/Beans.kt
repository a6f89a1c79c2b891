/*
 * Exposes two caches as top-level properties, fetched by bean name from ServiceLocator and cast to
 * their expected types on every read.
 */
package jetbrains.youtrack.security.cache

import jetbrains.youtrack.security.cfpc.CustomFieldsPermissionsCache
import jetbrains.youtrack.spring.runtime.ServiceLocator

val allProjectsCache: AllProjectsCache get() = ServiceLocator.getBean("allProjectsCache") as AllProjectsCache
val customFieldsPermissionsCache: CustomFieldsPermissionsCache
    get() = ServiceLocator.getBean("customFieldsSecurity") as CustomFieldsPermissionsCache
