package app.magnetite.ui

import app.magnetite.data.Folder

/**
 * Turns a per-folder content type into an index-based one; null is allowed.
 */
private class FolderGridContentType(private val contentType: (Folder) -> Any?,
                                    private val items: List<Folder>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
