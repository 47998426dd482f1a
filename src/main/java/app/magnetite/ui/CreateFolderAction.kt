/*
 * Suspend action that creates a folder from the trimmed name state under the parent of its dialog,
 * which must be FolderDialog.Create or the cast fails.
 */
package app.magnetite.ui

import androidx.compose.runtime.MutableState
import app.magnetite.data.Api

private class CreateFolderAction(
    private val api: Api,
    private val dialog: FolderDialog,
    private val nameState: MutableState<String>
) {
    suspend operator fun invoke() {
        api.createFolder(nameState.value.trim(), (dialog as FolderDialog.Create).parent)
    }
}
