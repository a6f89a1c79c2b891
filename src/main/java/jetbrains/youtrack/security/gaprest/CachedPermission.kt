/*
 * Describes one permission the caller holds, either global with projects left null, or limited to
 * the listed projects; id mirrors the wrapped permission's id.
 */
package jetbrains.youtrack.security.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.nullableDelegate

open class CachedPermission : DelegateProvider<CachedPermission>() {
    var permission: Permission by delegate()
    open val id: String
        get() = permission.id
    var global: Boolean by delegate()
    var projects: List<Project>? by nullableDelegate()
    override fun isAccessible(): Boolean = true
}
