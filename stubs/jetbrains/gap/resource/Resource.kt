// Stand-in for the host's REST resource marker.
package jetbrains.gap.resource

interface Resource<T>
