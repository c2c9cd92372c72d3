// Replacement for the loader's fallback options: how many locations and tracks there are, and how
// many of each are excluded.
package loading

data class RetryOptions(
    val numberOfLocations: Int,
    val numberOfExcludedLocations: Int,
    val numberOfTracks: Int,
    val numberOfExcludedTracks: Int,
)
