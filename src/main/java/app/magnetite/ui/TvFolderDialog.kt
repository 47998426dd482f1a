package app.magnetite.ui

import app.magnetite.data.Folder

/** Folder dialogs: create, rename, delete and the folder menu. */
sealed interface TvFolderDialog {
    /**
     * A null parent creates the folder at the top level.
     */
    data class Create(val parent: Int?) : TvFolderDialog
    /**
     * Rename and Delete carry the current name so the dialog can show it without a lookup.
     */
    data class Rename(val id: Int, val name: String) : TvFolderDialog
    data class Delete(val id: Int, val name: String) : TvFolderDialog
    data class Menu(val folder: Folder) : TvFolderDialog
}
