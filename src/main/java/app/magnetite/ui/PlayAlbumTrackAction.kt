package app.magnetite.ui

import app.magnetite.data.Album
import app.magnetite.data.Track
import app.magnetite.player.PlaySource
import app.magnetite.player.PlayerController

/**
 * Plays the whole album starting at track, tagging the source with the album id.
 */
class PlayAlbumTrackAction(
    private val player: PlayerController,
    private val album: Album,
    private val track: Track,
    private val albumId: Int,
) : () -> Unit {
    override fun invoke() {
        player.play(album.tracks, track, PlaySource.Album(albumId))
    }
}

/**
 * Behaves exactly like PlayAlbumTrackAction, which it hands the call to: whole album queue,
 * starting at track.
 */
class PlayAlbumTrackAction2(
    player: PlayerController,
    album: Album,
    track: Track,
    albumId: Int,
) : () -> Unit by PlayAlbumTrackAction(player, album, track, albumId)
