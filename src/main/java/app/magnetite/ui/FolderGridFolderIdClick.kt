package app.magnetite.ui

import app.magnetite.data.Folder

/** A folder cell's tap handler, passing the [Folder]'s id to [onFolder]. */
internal class FolderGridFolderIdClick(
    private val onFolder: (Int) -> Unit,
    private val folder: Folder,
) : () -> Unit {
    /**
     * Only the folder's id reaches onFolder, never the Folder itself.
     */
    override fun invoke() {
        onFolder(folder.id)
    }
}
