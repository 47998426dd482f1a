package app.magnetite.ui

import app.magnetite.data.Api
import app.magnetite.player.PlaySource
import app.magnetite.player.PlayerController

import java.util.concurrent.CancellationException

// Plays a menu target: an album is loaded and starts at its first open
// track, a track plays on its own. Failures other than cancellation are
// shown as a note.
internal suspend fun play(
    target: Target,
    api: Api,
    player: PlayerController,
    onClose: () -> Unit,
    step: (Step) -> Unit,
) {
    try {
        when (target) {
            is Target.OfAlbum -> {
                val album = api.album(target.album.id)
                // An album with no open track plays nothing, yet the menu still closes.
                album.tracks.firstOrNull { it.open }?.let { first ->
                    player.play(album.tracks, first, PlaySource.Album(album.id))
                }
            }
            is Target.OfTrack -> player.play(listOf(target.track), target.track)
        }
        // Closes only after play was issued; a failure keeps the menu open.
        onClose()
    } catch (e: CancellationException) {
        // Rethrown so cancelling the coroutine isn't shown as a failure note.
        throw e
    } catch (e: Exception) {
        // A failure with no message still gets a fixed note text.
        step(Step.Note(e.message ?: "Failed."))
    }
}
