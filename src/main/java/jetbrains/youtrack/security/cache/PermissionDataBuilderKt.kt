@file:JvmName("PermissionDataBuilderKt")

package jetbrains.youtrack.security.cache

/**
 * Applies init to a new builder and returns the built data.
 */
fun buildPermissionData(init: PermissionDataBuilder.() -> Unit): PermissionData {
    return PermissionDataBuilder().apply(init).build()
}
