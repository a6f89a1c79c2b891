// Stand-in for the host's helpdesk reporters: a reporter's restricted projects are its "helpdeskProjects" link.
package jetbrains.youtrack.api.heldesk

import jetbrains.youtrack.core.persistent.user.XdUser

class ProjectReportersProvider {
    fun getRestrictedProjects(user: XdUser) = user.helpdeskProjects
}

val projectReportersProvider = ProjectReportersProvider()
