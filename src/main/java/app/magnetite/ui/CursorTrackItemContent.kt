/*
 * Draws one album track row for a lazy list, tinting the row whose index equals the shared cursor
 * state. It looks up the track by index and works out the artist label, the playing flag and the
 * number label. It hands these to TrackRow with a play callback and, only for shared tracks, a
 * callback that stores the track in the shared actions state.
 */
package app.magnetite.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.magnetite.data.Album
import app.magnetite.data.Track
import app.magnetite.player.PlaySource
import app.magnetite.player.PlayerController

class CursorTrackItemContent(
    private val items: List<Track>,
    private val player: PlayerController,
    private val album: Album,
    private val id: Int,
    private val info: Int,
    private val cursor: MutableState<Int>,
    private val actions: MutableState<Target?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val track = items[index]
        // The track artist is only shown when it differs from the album's.
        var artist: String?
        artist = track.artist
        if (artist != null) {
            artist =
                if (artist == (album.displayArtist ?: album.artist)) {
                    null
                } else {
                    artist
                }
        } else {
            artist = null
        }
        val shownArtist = artist
        val isCurrent = player.currentId == track.id.toString()
        // A missing number becomes an empty label.
        val number = track.number ?: ""
        val numberLabel = number.toString()
        val modifier: Modifier
        modifier =
            when {
                // Reading cursor.value here recomposes the row when the cursor moves.
                cursor.value == index ->
                    Modifier.background(
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                    )
                else -> Modifier
            }
        TrackRow(track, isCurrent, {
            // Queues album.tracks, not items, starting at this track.
            player.play(album.tracks, track, PlaySource.Album(id))
        }, numberLabel, modifier, info, shownArtist, if (track.shared !=
            null
        ) {
            {
                actions.value = Target.OfTrack(track)
            }
        } else {
            null
        })
    }
}
