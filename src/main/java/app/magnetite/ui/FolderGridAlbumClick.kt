package app.magnetite.ui

import app.magnetite.data.Album

/** An album cell's long-press handler, closing over its [Album] and passing it to [f]. */
internal class FolderGridAlbumClick(
    private val f: (Album) -> Unit,
    private val a: Album,
) : () -> Unit {
    /**
     * Each call passes the same Album captured when the handler was built.
     */
    override fun invoke() = f(a)
}
