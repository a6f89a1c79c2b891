/*
 * Orders project ids by their project names, which addProject lowercases with the default locale
 * and stores in a concurrent map keyed by id.
 */
package jetbrains.youtrack.security.cache

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import jetbrains.youtrack.core.annotations.LocalScoped

import org.springframework.stereotype.Service

@Service("projectIDComparator")
@LocalScoped
class ProjectIdByNameComparator : Comparator<Long> {
    private val id2name = ConcurrentHashMap<Long, String>()

    fun addProject(id: Long, name: String) {
        id2name.put(id, name.lowercase(Locale.getDefault()))
    }

    override fun compare(id1: Long, id2: Long): Int {
        // An id never added has a null name, which compareValues orders before any name.
        return compareValues(id2name.get(id1), id2name.get(id2))
    }
}
