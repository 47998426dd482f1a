/*
 * Suspend action that deletes the folder whose id the FolderDialog.Delete dialog holds.
 */
package app.magnetite.ui

import app.magnetite.data.Api

private class DeleteFolderAction(
    private val api: Api,
    private val dialog: FolderDialog
) {
    suspend operator fun invoke() {
        api.deleteFolder((dialog as FolderDialog.Delete).id)
    }
}
