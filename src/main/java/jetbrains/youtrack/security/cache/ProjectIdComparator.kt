/*
 * Looks up the bean named projectIDComparator and casts it to ProjectIdByNameComparator.
 */
package jetbrains.youtrack.security.cache

import jetbrains.youtrack.spring.runtime.ServiceLocator

fun getProjectIDComparator() = ServiceLocator.getBean("projectIDComparator") as ProjectIdByNameComparator
