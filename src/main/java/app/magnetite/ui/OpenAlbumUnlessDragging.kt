/*
 * Callback that passes the album's id to onOpen, skipping the call while drag.busy() returns true.
 */
package app.magnetite.ui

import app.magnetite.data.Album

internal class OpenAlbumUnlessDragging(
    private val drag: DragState,
    private val onOpen: (Int) -> Unit,
    private val album: Album
) : () -> Unit {
    override fun invoke() {
        if (!drag.busy()) onOpen(album.id)
    }
}
