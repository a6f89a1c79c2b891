// Stand-in for the host's password store: a SHA-256 hash of the password on the user.
package jetbrains.youtrack.core.user

import java.security.MessageDigest
import jetbrains.youtrack.core.persistent.user.XdUser

object PasswordGenerator {
    private fun hash(password: String) =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

    fun setFor(user: XdUser, password: String) = user.entity.setProperty("passwordHash", hash(password))

    fun matches(user: XdUser, password: String) = user.entity.getProperty("passwordHash") == hash(password)
}
