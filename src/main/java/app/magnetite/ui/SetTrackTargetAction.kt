package app.magnetite.ui

import androidx.compose.runtime.MutableState
import app.magnetite.data.Track

/**
 * Opens the share target for one track by replacing whatever target was set.
 */
class SetTrackTargetAction(
    private val track: Track,
    private val actions: MutableState<Target?>,
) : () -> Unit {
    override fun invoke() {
        actions.value = Target.OfTrack(track)
    }
}

/**
 * Behaves exactly like SetTrackTargetAction, which it hands the call to: it sets the target to
 * this track.
 */
class SetTrackTargetAction2(
    track: Track,
    actions: MutableState<Target?>,
) : () -> Unit by SetTrackTargetAction(track, actions)
