// Stand-in for the store library's query tree: a node narrows the entities of a query.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

abstract class NodeBase {
    abstract fun apply(source: Sequence<Entity>): Sequence<Entity>
}

/** Keeps the given entities, in their own order, that are also in the query it is applied to. */
class IterableDecorator(private val entities: Iterable<Entity>) : NodeBase() {
    override fun apply(source: Sequence<Entity>): Sequence<Entity> {
        val members = source.toHashSet()
        return entities.asSequence().filter { it in members }.distinct()
    }
}
