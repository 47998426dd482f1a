package app.magnetite.ui

import androidx.compose.runtime.MutableState
import app.magnetite.data.Track

/**
 * Behaves exactly like SetTrackTargetAction: it sets the target to this track.
 */
class SetTrackTargetAction2(
    private val track: Track,
    private val actions: MutableState<Target?>,
) : () -> Unit {
    override fun invoke() {
        actions.value = Target.OfTrack(track)
    }
}
