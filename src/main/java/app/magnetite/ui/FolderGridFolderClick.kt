package app.magnetite.ui

import app.magnetite.data.Folder

/** A folder cell's handler, closing over its [Folder] and passing it to [fa]. */
internal class FolderGridFolderClick(
    private val fa: (Folder) -> Unit,
    private val f: Folder,
) : () -> Unit {
    /**
     * Each call passes the same Folder captured when the handler was built.
     */
    override fun invoke() = fa(f)
}
