package app.magnetite.ui

import app.magnetite.data.Album
import app.magnetite.data.Track

// Either a whole album or a single track.

sealed interface Target {
    /**
     * A whole album as the target.
     */
    data class OfAlbum(val album: Album) : Target
    data class OfTrack(val track: Track) : Target
}
