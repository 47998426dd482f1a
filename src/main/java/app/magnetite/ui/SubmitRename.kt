/*
 * Renames a folder through the API to the dialog's trimmed text field.
 */
package app.magnetite.ui

import androidx.compose.runtime.MutableState

import app.magnetite.data.Api

private suspend fun submitRename(api: Api, dialog: TvFolderDialog, name: MutableState<String>) {
    // The cast throws ClassCastException unless the dialog is Rename.
    api.renameFolder(
        id = (dialog as TvFolderDialog.Rename).id,
        name = name.value.trim(),
    )
}
