/*
 * Builds the TV folder browser from flat folder and album lists, plus the dialogs and header
 * buttons around it. FolderGrid filters both lists by the current folderId and walks parentId
 * links to get the breadcrumb path. It lays subfolders and then albums out in one lazy grid, and
 * when returning from an album it scrolls back to that album and focuses it. folderCover,
 * FolderIcon and FolderStack pick and draw folder artwork. TvFolderDialogs is driven by a
 * TvFolderDialog value that the caller holds: the Menu state moves to Create, Rename or Delete,
 * and confirming runs an api call that closes the dialog only on success.
 */
package app.magnetite.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.magnetite.MagnetiteApp
import app.magnetite.data.Album
import app.magnetite.data.Api
import app.magnetite.data.Folder

import coil3.compose.AsyncImage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Folder browser: a breadcrumb header above a lazy grid of subfolders and
 *  albums. The optional `actions` slot renders trailing header content.
 *  [flat] hides the subfolder tiles so only albums show. [returnTo] scrolls
 *  that album into view and focuses it. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FolderGrid(
    folders: List<Folder>,
    albums: List<Album>,
    folderId: Int?,
    onFolder: (Int?) -> Unit,
    onAlbum: (Int) -> Unit,
    playingAlbum: Int? = null,
    flat: Boolean = false,
    returnTo: Int? = null,
    info: Int = 0,
    onActions: ((Album) -> Unit)? = null,
    onFolderActions: ((Folder) -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // When no folder has this id, as at the root where folderId is null, current is null and the
    // crumb list comes out empty.
    val current = folders.firstOrNull { it.id == folderId }
    // Keyed on folders so the lookup lambda is rebuilt only when the list changes; it returns a
    // folder's parent, or null when parentId matches no folder.
    val parentOf = remember(folders) { { f: Folder -> folders.firstOrNull { it.id == f.parentId } } }
    // Follows parent links from the current folder until the lookup gives null, then reverses so
    // the root comes first; e.g. folder 7 inside 3 inside the root gives [3, 7].
    val crumbs = generateSequence(current, parentOf).toList().reversed()
    // Flat view drops subfolders and shows every album; folder view shows only the albums whose
    // folderId equals this one, so the root shows albums with a null folderId.
    val subfolders = if (flat) emptyList() else folders.filter { it.parentId == folderId }
    val here = if (flat) albums.toList() else albums.filter { it.folderId == folderId }
    val gridState = rememberLazyGridState()

    // Coming back from an album: scroll the grid to its tile and focus it.
    val returnFocus = remember { FocusRequester() }
    // Keyed on Unit, so it runs once on first composition with the returnTo and here values
    // captured at that moment.
    LaunchedEffect(Unit) {
        val i = here.indexOfFirst { it.id == returnTo }
        if (returnTo != null && i >= 0) {
            // The first pause lets the grid lay out so viewportSize is known; the second lets the
            // target tile attach before focus is requested.
            kotlinx.coroutines.delay(100)
            // Subfolder tiles come first in the grid, so with 2 subfolders the album at index 3 is
            // grid item 5.
            val item = subfolders.size + i
            // A negative offset moves the item down from the top edge; with a 900 px viewport the
            // tile lands about 300 px below the top.
            gridState.scrollToItem(item, -gridState.layoutInfo.viewportSize.height / 3)
            kotlinx.coroutines.delay(100)
            runCatching { returnFocus.requestFocus() } // fails while the tile isn't attached
        }
    }

    Column(Modifier.fillMaxSize()) {
        // Crumb bar: Back (one level up, labelled) + breadcrumbs jumping
        // straight to any ancestor + header actions. "Library" is the root.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back shows only inside a folder, because flat view has no folder level to leave.
            if (folderId != null && !flat) {
                // Back targets the crumb before the current one; for a top-level folder that drops
                // the only crumb, gives null and returns to the root.
                Text("\u2190 Back",
                    color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.tvFocus().clickable { onFolder(crumbs.dropLast(1).lastOrNull()?.id) }
                        .padding(horizontal = 10.dp, vertical = 6.dp))
            }
            if (flat) {
                Text("Library / all albums",
                    color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    modifier = Modifier.weight(1f).padding(start = 8.dp))
            } else Row(Modifier.weight(1f).padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Library is prepended with a null id, so tapping it calls onFolder(null) and
                // returns to the root.
                val path = listOf("Library" to null) + crumbs.map { it.name to it.id }
                path.forEachIndexed { i, (name, id) ->
                    if (i > 0) Text(" / ", color = Palette.muted, style = MaterialTheme.typography.titleMedium)
                    // The last crumb is the folder being shown, so it gets neither focus nor a
                    // click handler.
                    val last = i == path.lastIndex
                    Text(name,
                        color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = if (last) Modifier
                            else Modifier.tvFocus().clickable { onFolder(id) }.padding(4.dp))
                }
            }
            // Placed after the weighted crumb row, so the actions sit at the trailing edge.
            actions()
        }
        // Returns out of the Column so the header stays visible above the empty message.
        if (subfolders.isEmpty() && here.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Nothing here", color = Palette.muted)
            }
            return@Column
        }
        LazyVerticalGrid(state = gridState,
            columns = GridCells.Adaptive(138.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
        // The f and a prefixes keep grid keys unique when a folder and an album share the same
        // numeric id.
        items(subfolders.size, key = { "f${subfolders[it].id}" }) { i ->
            FolderGridItem(i, subfolders, playingAlbum, onFolderActions, { onFolder(it.id) }, albums, folders)
        }
        // The long press is wired only when onActions is given; otherwise the handler is null and
        // only the click works.
        items(here, key = { "a${it.id}" }) { a ->
            // Only the album being returned to carries the focus requester.
            val focusTile = if (a.id == returnTo) Modifier.focusRequester(returnFocus) else Modifier
            AlbumTile(a, isCurrent = a.id == playingAlbum, info = info,
                modifier = Modifier.then(focusTile)
                    .tvFocus()
                    .combinedClickable(onLongClick = onActions?.let { cb -> { cb(a) } }) { onAlbum(a.id) })
        }
        }
    }
}

/** Outline folder glyph for folders without a cover. */
@Composable
fun FolderIcon(color: Color) {
    // Subtracting the stroke from the width and shifting by half of it keeps the line's outer edge
    // inside the canvas horizontally.
    Canvas(Modifier.fillMaxSize(0.96f)) {
        val stroke = 3.dp.toPx()
        val w = size.width - stroke
        val h = size.height
        val o = stroke / 2f
        val path = Path()
        // The outline starts at the bottom left, rises to 10% of the height, runs a tab across 42%
        // of the width, drops to 30% of the height for the body top and closes back along 90% of
        // the height.
        path.moveTo(o, 0.9f * h)
        path.lineTo(o, 0.1f * h)
        path.lineTo(0.42f * w + o, 0.1f * h)
        path.lineTo(0.42f * w + o, h * 0.3f)
        path.lineTo(o + w, h * 0.3f)
        path.lineTo(o + w, 0.9f * h)
        path.close()
        drawPath(path, color, style = Stroke(width = stroke, join = StrokeJoin.Round))
    }
}

/** Cover of the first album with a cover in the folder or any folder below it. */
fun folderCover(folders: List<Folder>, albums: List<Album>, id: Int): String? {
    // Collects the folder and all of its descendants by repeating passes until a pass adds
    // nothing, so folder order in the list doesn't matter.
    val ids = hashSetOf(id)
    var grew = true
    while (grew) {
        grew = false
        for (f in folders) {
            val parent = f.parentId
            // ids.add returns true only for a new id, so the loop ends once no folder adds
            // anything; with 3 inside 2 inside 1 listed as 3 then 2, pass one adds 2 and pass two
            // adds 3.
            if (parent != null && parent in ids && ids.add(f.id)) grew = true
        }
    }
    // Takes the first match in albums list order, not the album nearest to the folder.
    return albums.firstOrNull { it.folderId in ids && it.coverUrl != null }?.coverUrl
}

/** A cover drawn in front of two offset outlined squares, like a stack. */
@Composable
fun FolderStack(url: String) {
    // Colors are read here because MaterialTheme can only be read in composition, not inside the
    // draw lambda.
    val outline = MaterialTheme.colorScheme.outline
    val surface = Palette.surface
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width
        val side = w * 0.8f
        val stroke = 1.dp.toPx()
        // k = 2 is drawn first so the farther square sits behind the nearer one.
        for (k in 2 downTo 1) {
            val shift = 0.1f * w * k
            // Each square has side 0.8w and is shifted 0.1w·k; at k = 2 its top left is (0.2w, 0)
            // and at k = 1 it is (0.1w, 0.1w), and the image covers (0, 0.2w) in front.
            val topLeft = Offset(shift, w - side - shift)
            drawRect(surface, topLeft, Size(side, side))
            drawRect(outline, topLeft, Size(side, side), style = Stroke(stroke))
        }
    }
    Box(Modifier.fillMaxSize()) {
        AsyncImage(url, null,
            Modifier.fillMaxSize(0.8f).align(Alignment.BottomStart).border(1.dp, outline),
            contentScale = ContentScale.Crop)
    }
}

/** Folder menu and the create / rename / delete dialogs it opens. */
@Composable
fun TvFolderDialogs(
    state: TvFolderDialog?,
    onState: (TvFolderDialog?) -> Unit,
    api: Api,
    onChanged: () -> Unit,
) {
    // No dialog is shown while the state is null.
    if (state == null) return
    val scope = rememberCoroutineScope()
    // Keyed on state, so the field resets whenever the dialog changes and starts with the current
    // name only when renaming.
    var name by remember(state) { mutableStateOf((state as? TvFolderDialog.Rename)?.name ?: "") }
    var problem by remember(state) { mutableStateOf<String?>(null) }

    // Runs the change; on success closes the dialog and reports it, otherwise shows the error.
    fun run(block: suspend () -> Unit): Job = scope.launch {
        try {
            block()
            onState(null)
            onChanged()
        } catch (e: CancellationException) {
            // Rethrown so a cancelled coroutine isn't reported as a failure.
            throw e
        } catch (e: Exception) {
            problem = e.message
        }
    }

    if (state is TvFolderDialog.Menu) {
        AlertDialog(
            onDismissRequest = { onState(null) },
            confirmButton = {},
            dismissButton = { TextButton({ onState(null) }) { Text("Cancel") } },
            title = { Text(state.folder.name) },
            text = {
                Column {
                    // Each entry replaces the menu state with a dialog for the same folder; a new
                    // subfolder uses this folder as its parent.
                    listOf(
                        "New subfolder" to { onState(TvFolderDialog.Create(state.folder.id)) },
                        "Rename" to { onState(TvFolderDialog.Rename(state.folder.id, state.folder.name)) },
                        "Delete" to { onState(TvFolderDialog.Delete(state.folder.id, state.folder.name)) },
                    ).forEach { (label, action) ->
                        Text(label, style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.fillMaxWidth().tvFocus().clickable(onClick = action)
                                .padding(horizontal = 10.dp, vertical = 10.dp))
                    }
                }
            },
        )
        // Returns early so the edit dialog below is not also shown for the menu state.
        return
    }

    AlertDialog(
        onDismissRequest = { onState(null) },
        confirmButton = {
            TextButton(
                onClick = {
                    when (state) {
                        is TvFolderDialog.Create -> run { api.createFolder(name.trim(), state.parent) }
                        is TvFolderDialog.Rename -> run { api.renameFolder(state.id, name.trim()) }
                        is TvFolderDialog.Delete -> run { api.deleteFolder(state.id) }
                        is TvFolderDialog.Menu -> Unit
                    }
                },
                enabled = state is TvFolderDialog.Delete || name.isNotBlank(),
            ) { Text(if (state is TvFolderDialog.Delete) "Delete" else "Save") }
        },
        dismissButton = { TextButton({ onState(null) }) { Text("Cancel") } },
        title = {
            Text(when (state) {
                is TvFolderDialog.Create -> if (state.parent == null) "New folder" else "New subfolder"
                is TvFolderDialog.Rename -> "Rename folder"
                is TvFolderDialog.Delete -> "Delete \"${state.name}\"?"
                is TvFolderDialog.Menu -> ""
            })
        },
        text = {
            Column {
                if (state is TvFolderDialog.Delete) {
                    Text("Its albums and subfolders move up one level. No music is deleted.")
                } else {
                    OutlinedTextField(name, { name = it }, Modifier.dpadLeavesField(),
                        label = { Text("Name") }, singleLine = true)
                }
                // The last failure message shows under the field or the warning until the state
                // changes.
                problem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/** Header buttons for the TV browser: search, meters, full screen and an overflow menu. */
@Composable
fun RowScope.TvHeaderActions(
    app: MagnetiteApp,
    onSearch: () -> Unit,
    onPickMeters: () -> Unit,
    onTruth: () -> Unit,
    onPickTheme: () -> Unit,
    onSignOut: () -> Unit,
    showView: Boolean,
    onFullScreen: () -> Unit,
) {
    // Whether the overflow menu is open is local to this composable, and each action below closes
    // it before running.
    var menu by remember { mutableStateOf(false) }
    TransportButton(Icon.Search, "Search", onSearch)
    TransportButton(Icon.Meters, "Meters", onPickMeters)
    TransportButton(Icon.Fullscreen, "Full screen", onFullScreen)
    Box {
        TransportButton(Icon.Menu, "Menu", { menu = true })
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            if (showView) {
                DropdownMenuItem(
                    text = { Text("View: " + (if (app.flat) "flat" else "folders")) },
                    onClick = { menu = false; app.toggleFlat() })
            }
            DropdownMenuItem(text = { Text("Truth") }, onClick = { menu = false; onTruth() })
            // Cycling keeps the menu open.
            DropdownMenuItem(
                text = { Text("Info: ${listOf("off", "DR", "all")[app.info]}") },
                onClick = { app.cycleInfo() })
            DropdownMenuItem(text = { Text("Theme") }, onClick = { menu = false; onPickTheme() })
            DropdownMenuItem(text = { Text("Sign out") }, onClick = { menu = false; onSignOut() })
        }
    }
}
