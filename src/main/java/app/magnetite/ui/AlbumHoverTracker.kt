/*
 * Tracks which list row a dragged album is over and stores that row's key in the shared hover
 * state, which AlbumMoveAction reads on drop.
 */
package app.magnetite.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import app.magnetite.data.Album

private class AlbumHoverTracker(
    private val list: LazyListState,
    private val key: String,
    private val album: Album,
    private val hover: MutableState<Any?>,
) : (Float) -> Unit {

    override fun invoke(it: Float) {
        val info = list.rowAt(it, key)
        val k = info?.key
        // The dragged album's own row is never a drop target.
        val key = if (k == null || k == "a${album.id}") null else k
        hover.value = key
    }
}
