// Stand-in for the host's marker of beans that live in one local service instance.
package jetbrains.youtrack.core.annotations

@Target(AnnotationTarget.CLASS)
annotation class LocalScoped
