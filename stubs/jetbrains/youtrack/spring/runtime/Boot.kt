// Stand-in for the host's start: opens the store, builds the Spring context with the module and fires the application states.
package jetbrains.youtrack.spring.runtime

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import java.util.function.Supplier
import jetbrains.charisma.customfields.security.AllCustomFieldsCache
import jetbrains.charisma.persistent.queries.YouTrackTransientQueryEngine
import jetbrains.exodus.entitystore.PersistentStoreTransaction
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.FirstStartOnly
import jetbrains.youtrack.api.application.OnApplicationState
import jetbrains.youtrack.api.search.UserTreeUpdater
import jetbrains.youtrack.core.job.AbstractLocalJobProcessor
import jetbrains.youtrack.core.persistent.SelfRegisteredXdListener
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.security.SecurityService
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.none
import org.springframework.context.ApplicationListener
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.event.ContextClosedEvent

/** First-start work runs only when the store held no user before this boot; closing the context waits for queued jobs. */
fun boot(store: TransientEntityStoreImpl = TransientEntityStoreImpl()): AnnotationConfigApplicationContext {
    val firstStart = store.transactional {
        for (entry in XdUserType.entries + XdProjectType.entries) {
            if (entry.isRemoved) PersistentStoreTransaction.current().create(entry.entity.type, entry.entityId.localId)
        }
        XdUser.all().none()
    }
    val context = AnnotationConfigApplicationContext()
    ServiceLocator.context = context
    context.registerBean(TransientEntityStoreImpl::class.java, Supplier { store })
    context.registerBean(YouTrackTransientQueryEngine::class.java, Supplier { YouTrackTransientQueryEngine() })
    context.registerBean(SecurityService::class.java, Supplier { SecurityService() })
    context.registerBean(UserTreeUpdater::class.java, Supplier { UserTreeUpdater() })
    context.registerBean(AllCustomFieldsCache::class.java, Supplier { AllCustomFieldsCache() })
    context.registerBean("reporterRole", XdRole::class.java, Supplier {
        store.transactional {
            XdRole.filter { it.name eq "Reporter" }.asSequence().firstOrNull() ?: XdRole.new {
                name = "Reporter"
                addPermission(Permission.READ_ISSUE)
                addPermission(Permission.CREATE_ISSUE)
            }
        }
    })
    context.scan("jetbrains.youtrack.security")
    // Closing waits for the jobs already submitted, before any bean is destroyed.
    context.addApplicationListener(ApplicationListener<ContextClosedEvent> {
        context.getBeansOfType(AbstractLocalJobProcessor::class.java).values.forEach { it.waitUntilIdle() }
    })
    context.refresh()
    context.getBeansOfType(SelfRegisteredXdListener::class.java).values.forEach { it.registerWith(store) }
    val listeners = context.getBeansOfType(AppLifecycleListener::class.java).values
    for (state in ApplicationState.values()) {
        for (listener in listeners) {
            for (method in listener.javaClass.methods) {
                if (method.getAnnotation(OnApplicationState::class.java)?.value != state) continue
                if (firstStart || !method.isAnnotationPresent(FirstStartOnly::class.java)) store.transactional { method.invoke(listener) }
            }
        }
    }
    return context
}
