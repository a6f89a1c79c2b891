// Stand-in for the host's custom-field access contract and its cache of all custom fields.
package jetbrains.charisma.customfields.security

import java.util.concurrent.atomic.AtomicInteger
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.IssueFieldAccess
import jetbrains.youtrack.core.security.Security.CustomFieldsAccess
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.XdQuery
import mu.KLogging

interface CustomFieldsSecurity {
    fun getPermittedProjectCustomFields(user: XdUser, access: CustomFieldsAccess): XdQuery<XdProjectCustomField>
    fun getPermittedProjectCustomFieldSet(user: XdUser, access: CustomFieldsAccess): Set<XdProjectCustomField>
    fun getPermittedCustomFieldPrototypes(user: XdUser, access: CustomFieldsAccess): XdQuery<XdCustomFieldPrototype>
    fun getPermittedProjectCustomFields(user: XdUser, bundleId: EntityId, access: CustomFieldsAccess): XdQuery<XdProjectCustomField>
    fun getPermittedCustomFieldPrototypes(user: XdUser, bundle: XdBundle<*>, access: CustomFieldsAccess): XdQuery<XdCustomFieldPrototype>
    fun getPermittedAllUsersBundleProjectCustomFields(user: XdUser): Set<XdProjectCustomField>
    fun getProjectsToReadOperations(user: XdUser, prototype: XdCustomFieldPrototype): Map<XdProject, IssueFieldAccess>
    fun getProjectsToWriteOperations(user: XdUser, prototype: XdCustomFieldPrototype): Map<XdProject, IssueFieldAccess>
    fun getPermittedProjectCustomFields(user: XdUser, access: CustomFieldsAccess, prototype: XdCustomFieldPrototype): XdQuery<XdProjectCustomField>
}

/** Records and logs how often it was invalidated. */
class AllCustomFieldsCache {
    val invalidations = AtomicInteger()

    /**
     * This stub's invalidate drops no cached data: it only counts the call in invalidations and
     * logs it, whereas the host's cache discards the custom fields it holds.
     */
    fun invalidate() {
        invalidations.incrementAndGet()
        logger.info { "All custom fields cache invalidated" }
    }

    companion object : KLogging()
}

val allCustomFieldsCache: AllCustomFieldsCache get() = ServiceLocator.getBean<AllCustomFieldsCache>()
