package app.magnetite.ui

import app.magnetite.data.Album

/** A grid item's key, reading its [Album] from [items] and handing it to a
 *  caller-supplied [key] function. */
class FolderGridKey(
    private val key: (Album) -> Any,
    private val items: List<Album>,
) : (Int) -> Any? {
    /**
     * p1 must be a valid index into items, or the list lookup throws.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
