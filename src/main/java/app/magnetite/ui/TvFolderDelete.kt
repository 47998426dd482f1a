/*
 * Deletes the folder a Delete dialog names, by id; other dialog kinds throw ClassCastException.
 */
package app.magnetite.ui

import app.magnetite.data.Api

private suspend fun deleteTvFolder(api: Api, dialog: TvFolderDialog) {
    dialog as TvFolderDialog.Delete
    api.deleteFolder(dialog.id)
}
