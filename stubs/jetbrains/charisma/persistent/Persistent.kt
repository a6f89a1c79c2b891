// Stand-in for the host's application metadata and its REST view of a project.
package jetbrains.charisma.persistent

import java.util.Locale
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.delegate

class XdApplicationMetaData {
    val localeNoTransaction: Locale get() = Locale.getDefault()
}

val xdApplicationMetaData = XdApplicationMetaData()

open class Project : DelegateProvider<Project>() {
    var id: String by delegate()
    var name: String by delegate()

    override fun isAccessible() = true
}
