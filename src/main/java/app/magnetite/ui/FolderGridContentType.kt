package app.magnetite.ui

import app.magnetite.data.Album
import app.magnetite.data.Folder

/** A grid item's content type, derived from its [Album] (see [FolderGridKey]). */
class FolderGridContentType(
    private val contentType: (Album) -> Any?,
    private val items: List<Album>,
) : (Int) -> Any? {
    /**
     * index must be a valid index into items. A null result is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Turns a per-folder content type into an index-based one; null is allowed.
 */
private class FolderGridFolderContentType(private val contentType: (Folder) -> Any?,
                                          private val items: List<Folder>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
