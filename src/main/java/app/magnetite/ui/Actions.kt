/*
 * Shows the action dialog for one album or track and walks it through steps: a menu, a folder
 * picker, a playlist picker, a delete confirmation and a closing note. The step is held in state,
 * and menu entries either switch the step or start a request through runAction. runAction ends
 * each request by replacing the dialog with a Note that shows success or the error message. Small
 * dispatch helpers send each request to its album or track variant. The folder helpers order
 * folders as a tree and indent them by depth.
 */
package app.magnetite.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.magnetite.data.Album
import app.magnetite.data.Api
import app.magnetite.data.Folder
import app.magnetite.data.PlaylistSummary
import app.magnetite.player.PlayerController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@Composable
fun ActionHost(
    target: Target?,
    api: Api,
    player: PlayerController,
    folders: List<Folder>,
    onClose: () -> Unit,
    onChanged: () -> Unit,
    onEdit: (albumId: Int) -> Unit,
) {
    // Nothing is shown while no target is selected.
    if (target == null) return
    // The step is keyed on the target, so picking another item starts again at the menu, while
    // recompositions for the same item keep the current step.
    var step by remember(target) { mutableStateOf<Step>(Step.Menu) }
    val scope = rememberCoroutineScope()
    val title = when (target) {
        is Target.OfAlbum -> target.album.title
        is Target.OfTrack -> target.track.title
    }
    // The shared flag may be null; comparing with true treats null as not shared.
    val shared = when (target) {
        is Target.OfAlbum -> target.album.shared
        is Target.OfTrack -> target.track.shared
    } == true

    when (val s = step) {
        is Step.Note -> AlertDialog(
            onDismissRequest = onClose,
            confirmButton = { TextButton(onClose) { Text("OK") } },
            title = { Text(title) },
            text = { Text(s.text) },
        )

        Step.Move -> {
            // This step is only offered for albums (see the menu), so the cast holds.
            val album = (target as Target.OfAlbum).album
            val entries = buildList {
                // The first entry passes a null folder, which moves the album to the top level.
                add(Item("(top level)") {
                    runAction(scope, onChanged, { step = it }, "Moved.") {
                        moveAlbum(api, album, null)
                    }
                })
                orderedFolders(folders, null).forEach { f ->
                    val indent = "  ".repeat(folderDepth(folders, f))
                    add(Item(indent + f.name) {
                        runAction(scope, onChanged, { step = it }, "Moved to ${f.name}.") {
                            moveAlbum(api, album, f)
                        }
                    })
                }
            }
            ActionList("Move \"$title\" to", entries, onClose)
        }

        Step.Playlists -> {
            // A null value means the list is still loading. This state is not kept once the dialog
            // leaves this step.
            var loaded by remember { mutableStateOf<List<PlaylistSummary>?>(null) }
            // The load runs once while this step stays on screen. On failure the dialog switches
            // to a Note with the error.
            LaunchedEffect(Unit) {
                try {
                    loaded = api.playlists().filter { it.sharedBy == null } // skip playlists shared by others
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    step = Step.Note(e.message ?: "Failed.")
                }
            }
            val entries = (loaded ?: emptyList()).map { pl ->
                Item(pl.name) {
                    // Adding to a playlist skips the onChanged reload.
                    runAction(scope, onChanged, { step = it }, "Added to ${pl.name}.", reload = false) {
                        addToPlaylist(api, pl, target)
                    }
                }
            }
            ActionList(
                "Add \"$title\" to",
                entries.ifEmpty {
                    // While loading, the list stays empty. Once loaded with no playlists, it shows
                    // a placeholder entry that does nothing.
                    if (loaded == null) emptyList()
                    else listOf(Item("No playlists yet") {})
                },
                onClose,
            )
        }

        Step.ConfirmDelete -> AlertDialog(
            onDismissRequest = onClose,
            confirmButton = {
                TextButton({
                    runAction(scope, onChanged, { step = it }, "Deleted.") {
                        deleteTarget(api, target)
                    }
                }) { Text("Delete", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClose) { Text("Cancel") } },
            title = { Text("Delete \"$title\"?") },
            text = { Text("The files are removed from the server.") },
        )

        Step.Menu -> {
            val items = buildList {
                add(Item("Play") {
                    // Play bypasses runAction, so it gets no success note; play receives onClose
                    // and a step setter to end or report on its own.
                    scope.launch { play(target, api, player, onClose) { step = it } }
                })
                add(Item("Analyse") {
                    runAction(scope, onChanged, { step = it }, "Analysis started.", reload = false) {
                        analyse(api, target)
                    }
                })
                // For a track, the album is found through its albumId. Edit is offered only when
                // that id is not null.
                val albumId = when (target) {
                    is Target.OfAlbum -> target.album.id
                    is Target.OfTrack -> target.track.albumId
                }
                if (albumId != null) add(Item("Edit…") { onClose(); onEdit(albumId) })
                // The label and message come from the current flag, and the request asks for the
                // opposite value.
                add(Item(if (shared) "Stop sharing" else "Share") {
                    runAction(
                        scope, onChanged, { step = it },
                        if (!shared) "Shared." else "No longer shared.",
                    ) { setShared(api, target, !shared) }
                })
                add(Item("Add to playlist…") { step = Step.Playlists })
                if (target is Target.OfAlbum) add(Item("Move to folder…") { step = Step.Move })
                // The true argument marks the entry as dangerous, so it is drawn in the error
                // colour.
                add(Item("Delete…", true) { step = Step.ConfirmDelete })
            }
            ActionList(title, items, onClose)
        }
    }
}

@Composable
private fun ActionList(title: String, items: List<Item>, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClose) { Text("Close") } },
        title = { Text(title, maxLines = 2) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Each entry is a full-width row that runs its action when clicked.
                for (item in items) {
                    Text(
                        item.label,
                        modifier = Modifier
                            .fillMaxWidth()
                            .tvFocus()
                            .clickable(onClick = item.run)
                            .padding(vertical = 11.dp),
                        color = if (item.danger) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        },
    )
}

/**
 * Runs a request in the given scope and always ends by setting a Note step: the done text on
 * success, or the error message on failure. Set reload to false for requests after which onChanged
 * should not be called.
 */
private fun runAction(
    scope: CoroutineScope,
    onChanged: () -> Unit,
    setStep: (Step) -> Unit,
    done: String,
    reload: Boolean = true,
    block: suspend () -> Unit,
): Job =
    scope.launch {
        try {
            block()
            // onChanged is called only after the request succeeds and before the note appears.
            if (reload) onChanged()
            setStep(Step.Note(done))
        } catch (e: CancellationException) {
            // Cancellation is passed on rather than shown as a failure.
            throw e
        } catch (e: Exception) {
            setStep(Step.Note(e.message ?: "Failed."))
        }
    }

// Each action has one request per kind of target; these hand the target to the right one.

private suspend fun analyse(api: Api, target: Target) =
    if (target is Target.OfAlbum) analyseAlbum(api, target) else analyseTrack(api, target)

private suspend fun setShared(api: Api, target: Target, on: Boolean) =
    if (target is Target.OfAlbum) shareAlbum(api, target, on) else shareTrack(api, target, on)

private suspend fun addToPlaylist(api: Api, pl: PlaylistSummary, target: Target) = when (target) {
    is Target.OfAlbum -> addAlbumToPlaylist(api, pl, target)
    is Target.OfTrack -> addTrackToPlaylist(api, pl, target)
}

// A null folder is the top level.
private suspend fun moveAlbum(api: Api, album: Album, folder: Folder?) =
    if (folder == null) moveAlbumToRoot(api, album) else moveAlbumToFolder(api, album, folder)

private suspend fun deleteTarget(api: Api, target: Target) =
    if (target is Target.OfAlbum) deleteAlbum(api, target) else deleteTrack(api, target)

/**
 * Counts ancestors by following parentId links. Example: with A at the top, B under A and C under
 * B, C has depth 2. A parent id missing from the list ends the chain, and the limit of 20 stops a
 * loop of parents.
 */
private fun folderDepth(folders: List<Folder>, f: Folder): Int {
    var depth = 0
    var parent = f.parentId
    while (parent != null && depth < 20) {
        depth++
        parent = folders.firstOrNull { it.id == parent }?.parentId
    }
    return depth
}

/**
 * Lists folders depth-first, with siblings sorted by name ignoring case and each folder's subtree
 * placed right after it. Example: top-level folders "b" and "A" give A, then A's children, then b.
 * Folders whose parent id matches no listed folder are never reached.
 */
private fun orderedFolders(folders: List<Folder>, parentId: Int?): List<Folder> =
    folders.filter { it.parentId == parentId }
        .sortedBy { it.name.lowercase() }
        .flatMap { listOf(it) + orderedFolders(folders, it.id) }
