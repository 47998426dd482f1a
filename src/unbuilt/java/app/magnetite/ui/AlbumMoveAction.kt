/*
 * Finishes an album drag: it reads and clears the hovered row key, turns it into a target folder
 * id, and moves the album there through the API in a coroutine when the target differs. On success
 * the target folder is expanded and the library refreshed. Other failures go to the error state.
 */
package app.magnetite.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.magnetite.data.Album
import app.magnetite.data.Api
import app.magnetite.data.Folder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class AlbumMoveAction(
    private val album: Album,
    private val albums: SnapshotStateList<Album>,
    private val scope: CoroutineScope,
    private val hover: MutableState<Any?>,
    private val api: Api,
    private val expanded: SnapshotStateList<Int>,
    private val folders: SnapshotStateList<Folder>,
    private val page: MutableState<Int>,
    private val lastPage: MutableState<Int>,
    private val error: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        val h = getHover(hover) as? String
        // Clearing first resets the hover state whether or not a move follows.
        setHover(hover, null)
        val uncategorized = h == null
        // Row keys are "f<id>" for folders and "a<id>" for albums; dropping on an album
        // moves into that album's folder.
        val target = if (uncategorized) {
            album.folderId
        } else if (h.startsWith("f")) {
            h.drop(1).toInt()
        } else {
            // An album key with no match, or a sibling with no folder, yields a null target.
            val sib = albums.firstOrNull { "a${it.id}" == h }
            sib?.folderId
        }
        // Example: hovering "f7" while the album is already in folder 7 gives target 7, so nothing
        // is launched.
        val noop = h == null || target == album.folderId
        if (!noop) scope.launch {
            try {
                api.moveAlbum(album.id, target)
                if (target != null && !expanded.contains(target)) expanded.add(target)
                refresh(scope, api, folders, albums, page, lastPage, error)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setError(error, e.message)
            }
        }
    }
}
