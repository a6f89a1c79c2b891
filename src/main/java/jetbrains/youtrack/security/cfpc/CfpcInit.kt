/*
 * Initializes the custom-field permissions cache once the application reaches the
 * HUB_INTEGRATION_STARTED state, running init inside a transaction.
 */
package jetbrains.youtrack.security.cfpc

import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.OnApplicationState
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.spring.runtime.ServiceLocator

import org.springframework.stereotype.Component

@LocalScoped
@Component
public open class CfpcInit() : AppLifecycleListener {
    /**
     * Looked up from the service locator when this component is constructed, which happens before
     * initCache runs.
     */
    private val customFieldsPermissionsCache: CustomFieldsPermissionsCache = ServiceLocator.getBean("customFieldsSecurity") as CustomFieldsPermissionsCache

    @OnApplicationState(ApplicationState.HUB_INTEGRATION_STARTED)
    public fun initCache(): Unit = transactional {
        customFieldsPermissionsCache.init()
    }
}
