package jetbrains.youtrack.security.cache

/**
 * Local id of a project, organization, role or permission in the permission cache.
 */
typealias EntityId = Long

typealias LongSet = Set<Long>
