/*
 * Opens a folder's dropdown menu by recording that folder's id as the menu owner.
 */
package app.magnetite.ui

import androidx.compose.runtime.MutableState
import app.magnetite.data.Folder

private class FolderMenuOpen(
    private val folder: Folder,
    private val menuFor: MutableState<Int?>,
) : () -> Unit {

    override fun invoke() {
        menuFor.value = folder.id
    }
}
