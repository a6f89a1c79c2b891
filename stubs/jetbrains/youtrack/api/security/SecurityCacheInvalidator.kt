// Stand-in for the host's contract for dropping every security cache.
package jetbrains.youtrack.api.security

interface SecurityCacheInvalidator {
    fun invalidateAll()
}
