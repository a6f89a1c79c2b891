// Stand-in for the host's function form of the localizer.
package jetbrains.youtrack.core.l10n

fun getLocalizer(): Localizer = localizer
