package app.magnetite.ui

import app.magnetite.data.Album

/** An album cell's tap handler, passing the [Album]'s id to [onAlbum]. */
internal class FolderGridAlbumIdClick(
    private val onAlbum: (Int) -> Unit,
    private val album: Album,
) : () -> Unit {
    /**
     * Only the album's id reaches onAlbum, never the Album itself.
     */
    override fun invoke() {
        onAlbum(album.id)
    }
}
