package app.magnetite.ui

/** The dialogs for creating, renaming and deleting a folder. */
sealed interface FolderDialog {
    /**
     * A null parent creates the folder at the top level.
     */
    data class Create(val parent: Int?) : FolderDialog
    data class Rename(val id: Int, val name: String) : FolderDialog
    data class Delete(val id: Int, val name: String) : FolderDialog
}
