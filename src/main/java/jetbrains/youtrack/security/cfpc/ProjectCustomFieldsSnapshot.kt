/*
 * Builds, at construction, plain in-memory copies of every project custom field's settings, plus
 * the ids of user bundles that contain the all-users group. It also gathers the groups named by
 * any field's visibility or update rules, each mapped to its users' ids, so permission code can
 * read collections without querying the store again.
 */
package jetbrains.youtrack.security.cfpc

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.persistent.usages.localId
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.core.persistent.toIdSet
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.IssueFieldAccess
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toSet
import kotlinx.dnq.query.union

class ProjectCustomFieldsSnapshot {
  /**
   * Reads every property once, when the snapshot is built; bundleId is null for a field with no
   * bundle, and both group properties are materialized sets.
   */
  inner class Field(val projectCustomField: XdProjectCustomField) {
    val prototype: XdCustomFieldPrototype = projectCustomField.prototype
    val access: IssueFieldAccess = projectCustomField.access
    val bundleId: EntityId? = projectCustomField.bundle?.entityId
    val project: XdProject = projectCustomField.project
    val visibleGroup = projectCustomField.visibleTo.toSet()
    val updatableGroup = projectCustomField.updatableBy.toSet()
  }

  val projectCustomFields = XdProjectCustomField.all().asIterable().map { Field(it) }
  val allUserBundleIds = XdUsersBundle.query(XdUsersBundle::containsAllUsersGroup eq true).toIdSet()
  /**
   * Local ids of the groups named in any field's updatableBy or visibleTo; a group used by several
   * fields appears once.
   */
  val fieldGroupIds = (XdProjectCustomField.all().flatMapDistinct(XdProjectCustomField::updatableBy) union XdProjectCustomField.all().flatMapDistinct(XdProjectCustomField::visibleTo))
      .asIterable().map { it.localId }.toSet()
  /**
   * Keys each of those same groups by entity to the ids of its users.
   */
  val groupToUsers = (XdProjectCustomField.all().flatMapDistinct(XdProjectCustomField::updatableBy) union XdProjectCustomField.all().flatMapDistinct(XdProjectCustomField::visibleTo))
      .asIterable().associateWith { it.users.toIdSet() }
}
