/*
 * Creates a folder through the API, named by the dialog's trimmed text field.
 */
package app.magnetite.ui

import androidx.compose.runtime.MutableState

import app.magnetite.data.Api

private suspend fun submitNewFolder(api: Api, dialog: TvFolderDialog, name: MutableState<String>) {
    // The cast throws ClassCastException unless the dialog is Create.
    api.createFolder(
        name = name.value.trim(),
        parentId = (dialog as TvFolderDialog.Create).parent,
    )
}
