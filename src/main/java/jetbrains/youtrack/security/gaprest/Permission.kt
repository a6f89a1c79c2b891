/*
 * Wraps a core permission for the REST layer and exposes its key as both id and key. After the
 * no-arg constructor, reading either throws because the lateinit field stays unset.
 */
package jetbrains.youtrack.security.gaprest

import jetbrains.gap.resource.metadata.DelegateProvider

open class Permission() : DelegateProvider<Permission>() {
    private lateinit var _permission : jetbrains.youtrack.core.security.Permission
    constructor(permission: jetbrains.youtrack.core.security.Permission) : this() {
        _permission = permission
    }

    open val id: String
        get() = _permission.key
    open val key: String
        get() = _permission.key
    override fun isAccessible(): Boolean = true
}
