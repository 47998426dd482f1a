package app.magnetite.player

/**
 * What the current playback context belongs to: an album or a playlist.
 */
sealed interface PlaySource {
    data class Album(val id: Int) : PlaySource
    data class Playlist(val id: Int) : PlaySource
}
