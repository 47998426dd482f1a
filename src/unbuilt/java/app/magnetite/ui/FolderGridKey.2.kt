package app.magnetite.ui

import app.magnetite.data.Folder

/**
 * Turns a per-folder key into an index-based one; index must be in range.
 */
private class FolderGridKey(private val key: (Folder) -> Any,
                            private val items: List<Folder>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
