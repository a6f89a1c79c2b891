/*
 * Fills in default security data on the first application start, once localization is initialized.
 * It creates roles from DefaultRole, the guest user, a registered-users group and a root
 * administrator. changed fixes the order: roles come first because the group and the root user
 * look roles up by name with first(). The guest's name is localized, and guest and root settings
 * come from configuration parameters. Root setup also creates the default saved queries and
 * flushes twice.
 */
package jetbrains.youtrack.security

import java.util.UUID

import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.charisma.main.config.ConfigurationUtil
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.watchfolder.savedQueriesProvider
import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.FirstStartOnly
import jetbrains.youtrack.api.application.OnApplicationState
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdGlobalScope
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.xdAllUsersGroup
import jetbrains.youtrack.core.security.DefaultRole
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.persistent.markAsRoot

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.first

import mu.KLogging

import org.springframework.stereotype.Service

@Service
class DefaultPermissionScheme : AppLifecycleListener {

    @FirstStartOnly
    @OnApplicationState(ApplicationState.LOCALIZATION_SERVICE_INITIALIZED)
    fun changed() {
        createRoles()
        // accessed only so that the all-users group gets initialized
        xdAllUsersGroup
        createGuest()
        createUserGroups()
        createRoot()
    }

    private fun createRoles() {
        // Each DefaultRole value becomes one XdRole, whose name is later used to find it.
        DefaultRole.values().forEach { role ->
            val xdRole = XdRole.new {
                name = role.roleName
            }
            xdRole.description = role.description
            role.permissions.forEach { p ->
                xdRole.addPermission(p)
            }
        }
    }

    private fun createUserGroups() {
        val registeredUsers = XdUserGroup.new {
            name = "Registered Users"
            addNewUser = true
        }
        XdAssignedRole.new {
            holder = registeredUsers
            // This depends on createRoles having already made a role named after OBSERVER.
            role = XdRole.filter { it.name eq DefaultRole.OBSERVER.roleName }.first()
            scope = XdGlobalScope.get()
        }
    }

    private fun createGuest() {
        XdUser.new {
            login = "guest"
            fullName = localizer.getMsgInLocale("youtrack.user.guest.name", xdApplicationMetaData.localeNoTransaction)
            // Only a parameter value equal to "true", ignoring case, bans the guest; any other
            // value leaves the guest active.
            banned = ConfigurationParameter.getParameter("jetbrains.youtrack.guest.banned").toBoolean()
            PasswordGenerator.setFor(this, "guest")
        }
        logger.info("Guest user created")
    }

    private fun createRoot() {
        // The login defaults to "admin" and also becomes the root user's full name.
        val rootLogin = ConfigurationParameter.getParameter("jetbrains.youtrack.root.login", "admin")
        // Hosted installs get a random UUID password; others get the root password parameter, which
        // falls back to "admin" when it is not set.
        val rootPassword = if (ConfigurationUtil.isYoutrackHosted) UUID.randomUUID().toString()
                else ConfigurationParameter.getParameter("jetbrains.youtrack.root.password", "admin")
        // This parameter is read with no default, so the email is nullable.
        val rootEmail : String? = ConfigurationParameter.getParameter("root.email")
        val root = XdUser.new {
            login = rootLogin
            fullName = rootLogin
            email = rootEmail
            PasswordGenerator.setFor(this, rootPassword)
        }
        XdAssignedRole.new {
            holder = root
            // System Admin is granted in the global scope, so it applies everywhere, not only
            // within one project.
            role = XdRole.filter { it.name eq DefaultRole.SYSTEM_ADMIN.roleName }.first()
            scope = XdGlobalScope.get()
        }
        // This first flush commits the root user and its role before the default saved queries are
        // fetched or created.
        flush()
        savedQueriesProvider.defaultSavedQueryProviders.forEach {
            it.getOrCreateSavedQuery()
        }
        root.markAsRoot()
        // The second flush commits the saved queries and the root marking.
        flush()
        logger.info("Default admin user created")
    }

    companion object : KLogging()
}
