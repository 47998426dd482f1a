package app.magnetite.ui

import app.magnetite.data.Folder

/** A folder cell's handler, closing over its [Folder] and passing it to [onFolder]. */
internal class FolderGridFolderClick(
    private val onFolder: (Folder) -> Unit,
    private val folder: Folder,
) : () -> Unit {
    /**
     * Each call passes the same Folder captured when the handler was built.
     */
    override fun invoke() = onFolder(folder)
}
