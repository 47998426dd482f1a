/*
 * Holds the API and the shared folder, album, paging and error state, and hands them all to reload
 * each time it is invoked. This lets a caller keep a library reload as a plain suspend function
 * value, which must be run from a coroutine.
 */
package app.magnetite.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.magnetite.data.Album
import app.magnetite.data.Api
import app.magnetite.data.Folder

private class LibraryReloadAction(
    private val api: Api,
    private val folders: SnapshotStateList<Folder>,
    private val albums: SnapshotStateList<Album>,
    private val page: MutableState<Int>,
    private val lastPage: MutableState<Int>,
    private val error: MutableState<String?>,
) : suspend () -> Unit {

    override suspend fun invoke() {
        reload(api, folders, albums, page, lastPage, error)
    }
}
