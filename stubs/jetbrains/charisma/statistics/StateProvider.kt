// Stand-in for the host's usage statistics contract.
package jetbrains.charisma.statistics

interface StateProvider {
    val featureName: String

    fun getIntParams(): Map<String, Int>
}
