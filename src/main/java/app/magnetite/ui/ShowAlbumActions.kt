/*
 * Callback that sets the actions state to this album's target and leaves hover state untouched,
 * unlike ClearHoverShowActions.
 */
package app.magnetite.ui

import androidx.compose.runtime.MutableState
import app.magnetite.data.Album

private class ShowAlbumActions(private val album: Album, private val actionsState: MutableState<Target?>) : () -> Unit {
    override fun invoke() {
        actionsState.value = Target.OfAlbum(album)
    }
}
