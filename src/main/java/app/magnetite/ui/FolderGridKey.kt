package app.magnetite.ui

import app.magnetite.data.Album
import app.magnetite.data.Folder

/** A grid item's key, reading its [Album] from [items] and handing it to a
 *  caller-supplied [key] function. */
class FolderGridKey(
    private val key: (Album) -> Any,
    private val items: List<Album>,
) : (Int) -> Any? {
    /**
     * index must be a valid index into items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

/**
 * Turns a per-folder key into an index-based one; index must be in range.
 */
private class FolderGridFolderKey(private val key: (Folder) -> Any,
                                  private val items: List<Folder>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
