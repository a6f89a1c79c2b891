// Stand-in for the host's permission query: a permission or role, aimed at a project, an organization or globally.
package jetbrains.youtrack.core.security.cache;

import java.util.Set;
import jetbrains.youtrack.core.persistent.XdOrganization;
import jetbrains.youtrack.core.persistent.issue.XdProject;
import jetbrains.youtrack.core.persistent.user.XdRole;
import jetbrains.youtrack.core.security.Permission;

public interface PermissionQuery {
    PermissionQuery withPermission(Permission permission);

    PermissionQuery withRole(XdRole role);

    PermissionQuery toProject(XdProject project);

    PermissionQuery toOrganization(XdOrganization organization);

    PermissionQuery toGlobalProject();

    boolean canAccess();

    boolean canAccessGlobal();

    Set<Long> getAccessibleProjects();

    Set<Long> getAccessibleProjectsUnordered();

    Set<Long> getAccessibleOrganizationsUnordered();

    PermissionQuery clone();
}
