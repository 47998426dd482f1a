/*
 * Click callback that clears the hover state, then shows this album's actions by storing
 * Target.OfAlbum in the actions state.
 */
package app.magnetite.ui

import androidx.compose.runtime.MutableState
import app.magnetite.data.Album

private class ClearHoverShowActions(
    private val album: Album,
    private val hoverState: MutableState<Any?>,
    private val actionsState: MutableState<Target?>
) : () -> Unit {
    override fun invoke() {
        hoverState.value = null
        actionsState.value = Target.OfAlbum(album)
    }
}
