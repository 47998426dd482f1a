package app.magnetite.ui

import app.magnetite.data.Album

/** An album cell's long-press handler, closing over its [Album] and passing it to [onAlbum]. */
internal class FolderGridAlbumClick(
    private val onAlbum: (Album) -> Unit,
    private val album: Album,
) : () -> Unit {
    /**
     * Each call passes the same Album captured when the handler was built.
     */
    override fun invoke() = onAlbum(album)
}
