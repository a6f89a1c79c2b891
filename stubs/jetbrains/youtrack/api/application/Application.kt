// Stand-in for the host's application lifecycle: states fired in order at boot, and the methods bound to them.
package jetbrains.youtrack.api.application

interface AppLifecycleListener

enum class ApplicationState { SPRING_INITIALIZED, LOCALIZATION_SERVICE_INITIALIZED, HUB_INTEGRATION_STARTED }

@Target(AnnotationTarget.FUNCTION)
annotation class OnApplicationState(val value: ApplicationState)

/** The method runs only when the store held no user before boot. */
@Target(AnnotationTarget.FUNCTION)
annotation class FirstStartOnly
