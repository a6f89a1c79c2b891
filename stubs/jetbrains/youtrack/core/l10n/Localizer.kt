// Stand-in for the host's localizer: messages from the module's properties bundle.
package jetbrains.youtrack.core.l10n

import java.util.Locale
import java.util.ResourceBundle

class Localizer(private val bundle: String) {
    fun getMsgInLocale(key: String, locale: Locale): String = ResourceBundle.getBundle(bundle, locale).getString(key)

    fun localizedMsg(key: String): String = getMsgInLocale(key, Locale.getDefault())
}

val localizer = Localizer("jetbrains.youtrack.security.messages")
