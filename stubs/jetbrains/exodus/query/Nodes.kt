// Stand-in for the store library's query tree: a node narrows the entities of a query.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

abstract class NodeBase {
    abstract fun apply(source: Sequence<Entity>): Sequence<Entity>
}

/** The given entities as a query, in their own order, removed ones included; its callers apply it to all() of their type. */
class IterableDecorator(private val entities: Iterable<Entity>) : NodeBase() {
    override fun apply(source: Sequence<Entity>): Sequence<Entity> = entities.asSequence().distinct()
}
