package app.magnetite.player

import app.magnetite.data.Track
import kotlinx.serialization.Serializable

/** Saved playback state: the queue, the current index and position, and where it came from. */
@Serializable
data class SavedPlayback(
    val queue: List<Track>,
    val index: Int,
    val positionMs: Long,
    val source: String? = null,
)
