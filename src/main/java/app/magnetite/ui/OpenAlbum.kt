/*
 * Callback that passes this album's id to onOpen when invoked.
 */
package app.magnetite.ui

import app.magnetite.data.Album

private class OpenAlbum(private val onOpen: (Int) -> Unit, private val album: Album) : () -> Unit {
    override fun invoke() {
        onOpen(album.id)
    }
}
