/*
 * Draws one album track row for a lazy list, like the cursor variant but with no highlight.
 * Instead, the first row carries the firstTrack focus requester so the caller can move focus to
 * it. It passes TrackRow the artist label, the playing flag, the number label and a play callback.
 * Only when the track is shared does it also pass a callback that puts the track into the actions
 * state.
 */
package app.magnetite.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import app.magnetite.data.Album
import app.magnetite.data.Track
import app.magnetite.player.PlaySource
import app.magnetite.player.PlayerController

class TrackItemContent(
    private val items: List<Track>,
    private val player: PlayerController,
    private val firstTrack: FocusRequester,
    private val album: Album,
    private val id: Int,
    private val info: Int,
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
        // The track id is compared as a string against player.currentId.
        val isCurrent = player.currentId == track.id.toString()
        val number = track.number ?: ""
        val numberLabel = number.toString()
        val modifier: Modifier = Modifier
        TrackRow(track, isCurrent, {
            player.play(album.tracks, track, PlaySource.Album(id))
        }, numberLabel, if (index ==
            0
        ) {
            // Only the row at index 0 is tied to firstTrack; every other row gets the plain
            // modifier.
            modifier.focusRequester(firstTrack)
        } else {
            modifier
        }, info, shownArtist, if (track.shared !=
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
