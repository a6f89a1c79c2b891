// Stand-in for the host's default saved queries; the stand-in host has none.
package jetbrains.charisma.watchfolder

interface DefaultSavedQueryProvider {
    fun getOrCreateSavedQuery(): Any
}

class SavedQueriesProvider {
    val defaultSavedQueryProviders: List<DefaultSavedQueryProvider> = emptyList()
}

val savedQueriesProvider = SavedQueriesProvider()
