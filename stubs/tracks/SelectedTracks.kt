// Replacement for the player's track selection, handed in by the caller.
package tracks

interface SelectedTracks {
    fun length(): Int

    fun isExcluded(nowMs: Long, index: Int): Boolean
}
