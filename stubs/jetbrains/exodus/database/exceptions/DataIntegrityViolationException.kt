// Stand-in for the data layer's constraint failure; the in-memory store checks no constraints.
package jetbrains.exodus.database.exceptions

open class DataIntegrityViolationException(message: String) : RuntimeException(message)
