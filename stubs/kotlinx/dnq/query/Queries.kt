// Stand-in for the data layer's queries, evaluated in memory against the current transaction.
package kotlinx.dnq.query

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd
import kotlinx.dnq.util.getEntityType
import kotlin.reflect.KProperty1

/** A lazy query: its entities are read again each time it is iterated. */
open class XdQuery<T : XdEntity>(val entityType: XdEntityType<T>, val entityIterable: EntityIterable)

/** The targets of one entity's link; with an opposite, adding and removing keeps the other side in step. */
class XdMutableQuery<T : XdEntity>(type: XdEntityType<T>, private val owner: Entity, private val link: String, private val opposite: String?) :
    XdQuery<T>(type, EntityIterable { owner.getLinks(link).map(::TransientEntity).iterator() }) {
    fun add(value: T) {
        owner.addLink(link, value.entityId)
        opposite?.let { value.entity.addLink(it, owner.id) }
    }

    fun remove(value: T) {
        owner.removeLink(link, value.entityId)
        opposite?.let { value.entity.removeLink(it, owner.id) }
    }
}

/** Receiver of filter clauses, which compare with eq. */
object FilteringContext {
    infix fun <V> V.eq(value: V): Boolean = this == value
}

private fun <T : XdEntity> XdQuery<T>.derive(entities: () -> Sequence<Entity>) = XdQuery(entityType, EntityIterable { entities().iterator() })

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entityIterable.asSequence().map { it.toXd<T>() }

fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = Iterable { asSequence().iterator() }

fun <T : XdEntity> XdQuery<T>.toList(): List<T> = asSequence().toList()

fun <T : XdEntity> XdQuery<T>.toSet(): Set<T> = asSequence().toSet()

fun <T : XdEntity> XdQuery<T>.size(): Int = entityIterable.count()

fun <T : XdEntity> XdQuery<T>.first(): T = asSequence().firstOrNull() ?: throw NoSuchElementException("Query is empty")

fun <T : XdEntity> XdQuery<T>.none(): Boolean = entityIterable.none()

fun <T : XdEntity> XdQuery<T>.contains(entity: Entity): Boolean = entityIterable.contains(entity)

/**
 * The clause runs here as plain Kotlin on each wrapped entity, in memory, so any expression is
 * accepted and eq is ordinary equality. Xodus-dnq instead turns the clause into a store query and
 * accepts only the comparisons it can translate.
 */
fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> Boolean): XdQuery<T> =
    derive { asSequence().filter { FilteringContext.clause(it) }.map { it.entity } }

fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> Boolean) = all().filter(clause)

fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> = derive { node.apply(entityIterable.asSequence()) }

fun <T : XdEntity> XdEntityType<T>.query(node: NodeBase) = all().query(node)

fun <T : XdEntity> XdEntityType<T>.emptyQuery(): XdQuery<T> = XdQuery(this, EntityIterable { emptyList<Entity>().iterator() })

fun <T : XdEntity> XdEntityType<T>.queryEntities(entities: Iterable<Entity>): XdQuery<T> = XdQuery(this, EntityIterable { entities.iterator() })

/**
 * Each entity's property is read through its Kotlin getter and compared in memory when the node is
 * applied. Xodus-dnq instead builds a property-equality search that the store evaluates.
 */
infix fun <R : XdEntity, V> KProperty1<R, V>.eq(value: V): NodeBase = object : NodeBase() {
    override fun apply(source: Sequence<Entity>) = source.filter { get(it.toXd()) == value }
}

infix fun NodeBase.and(other: NodeBase): NodeBase = object : NodeBase() {
    override fun apply(source: Sequence<Entity>) = other.apply(this@and.apply(source))
}

/** Strings compare ignoring case, as the store's own ordering does. */
fun <T : XdEntity, V : Comparable<*>> XdQuery<T>.sortedBy(property: KProperty1<T, V?>): XdQuery<T> {
    val comparator = Comparator<T> { a, b ->
        val (x, y) = property.get(a) to property.get(b)
        @Suppress("UNCHECKED_CAST")
        if (x is String && y is String) String.CASE_INSENSITIVE_ORDER.compare(x, y) else compareValues(x as Comparable<Any>?, y)
    }
    return derive { asSequence().sortedWith(comparator).map { it.entity } }
}

infix fun <T : XdEntity> XdQuery<T>.union(other: XdQuery<T>): XdQuery<T> = derive { (entityIterable.asSequence() + other.entityIterable.asSequence()).distinct() }

infix fun <T : XdEntity> XdQuery<T>.intersect(other: XdQuery<T>): XdQuery<T> =
    derive { other.entityIterable.toHashSet().let { members -> entityIterable.asSequence().filter { it in members } } }

inline fun <S : XdEntity, reified T : XdEntity> XdQuery<S>.mapDistinct(property: KProperty1<S, T?>): XdQuery<T> =
    XdQuery(getEntityType<T>(), EntityIterable { asSequence().mapNotNull { property.get(it)?.entity }.distinct().iterator() })

inline fun <S : XdEntity, reified T : XdEntity> XdQuery<S>.flatMapDistinct(property: KProperty1<S, XdQuery<T>>): XdQuery<T> =
    XdQuery(getEntityType<T>(), EntityIterable { asSequence().flatMap { property.get(it).entityIterable }.distinct().iterator() })
