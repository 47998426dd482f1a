/*
 * Builds a folder's dropdown menu with three entries. Each entry closes the menu, then opens a
 * FolderDialog: create, rename or delete. The dialog carries the folder's id, and for rename and
 * delete also its current name.
 */
package app.magnetite.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.magnetite.data.Folder

private class FolderMenuContent(
    private val folder: Folder,
    private val menuFor: MutableState<Int?>,
    private val dialog: MutableState<FolderDialog>,
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun invoke(menuScope: ColumnScope) {
        // Clearing menuFor before setting the dialog means the menu closes as the dialog opens, so
        // both are never shown at once.
        DropdownMenuItem(
            text = { Text("New subfolder…") },
            onClick = { setMenuFor(menuFor, null); setDialog(dialog, FolderDialog.Create(folder.id)) },
        )
        DropdownMenuItem(
            text = { Text("Rename…") },
            onClick = { setMenuFor(menuFor, null); setDialog(dialog, FolderDialog.Rename(folder.id, folder.name)) },
        )
        DropdownMenuItem(
            text = { Text("Delete…") },
            onClick = { setMenuFor(menuFor, null); setDialog(dialog, FolderDialog.Delete(folder.id, folder.name)) },
        )
    }
}
