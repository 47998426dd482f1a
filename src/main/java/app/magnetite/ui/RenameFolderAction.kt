/*
 * Suspend action that renames the folder held by its FolderDialog.Rename dialog to the trimmed
 * name state; any other dialog kind fails the cast.
 */
package app.magnetite.ui

import androidx.compose.runtime.MutableState
import app.magnetite.data.Api

private class RenameFolderAction(
    private val api: Api,
    private val dialog: FolderDialog,
    private val nameState: MutableState<String>
) {
    suspend operator fun invoke() {
        api.renameFolder((dialog as FolderDialog.Rename).id, nameState.value.trim())
    }
}
