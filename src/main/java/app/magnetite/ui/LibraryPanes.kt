package app.magnetite.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import app.magnetite.MagnetiteApp
import app.magnetite.data.Album
import app.magnetite.data.Folder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LibraryPanes(
    app: MagnetiteApp,
    wide: Boolean,
    selected: Int?,
    onSelect: (Int?) -> Unit,
    openAlbum: (Int) -> Unit,
    onSearch: () -> Unit,
    onTruth: () -> Unit,
    onEdit: (Int) -> Unit,
    onPickMeters: () -> Unit,
    onPickTheme: () -> Unit,
    onSignOut: () -> Unit,
    onFullScreen: () -> Unit = {},
) {
    val renameFocus = remember { FocusRequester() }
    val albumFocus = remember { FocusRequester() }
    val tv = LocalTv.current
    val folders = remember { mutableStateListOf<Folder>() }
    val albums = remember { mutableStateListOf<Album>() }
    var gridFolder by rememberSaveable { mutableStateOf<Int?>(null) }
    // Focus target for the right-hand pane (album detail or the TV folder grid).
    val firstAlbumFocus = remember { FocusRequester() }

    val scope = rememberCoroutineScope()
    // TV in the wide layout: the right pane shows the folder grid, and folder
    // and album editing goes through dialogs.
    val flatTv = tv && wide
    // Open folder dialog and album action target of the TV grid.
    var dialog by remember { mutableStateOf<TvFolderDialog?>(null) }
    var target by remember { mutableStateOf<Target?>(null) }
    // Set by navigation inside the right pane (opening a folder or album,
    // going back); the next change of `selected` or `gridFolder` then moves
    // focus into that pane.
    var fromRight by remember { mutableStateOf(false) }
    var lastAlbum by rememberSaveable { mutableStateOf<Int?>(null) }

    // Loads all folders and every page of albums; the lists are only replaced
    // once everything has loaded.
    suspend fun reloadAll(app: MagnetiteApp, folders: SnapshotStateList<Folder>, albums: SnapshotStateList<Album>) {
        try {
            val loadedFolders = app.api.folders()
            val loadedAlbums = mutableListOf<Album>()
            var page = 0
            var last = 1
            // Page numbers are 1-based: the loop requests page + 1 and stops once the server
            // reports its current page equals the last page. With page = 0 and last = 1 the first
            // request always goes out, so one response with lastPage = 1 ends the loop after a
            // single call.
            while (page < last) {
                val next = app.api.albums(page + 1)
                loadedAlbums.addAll(next.data)
                page = next.meta.currentPage
                last = next.meta.lastPage
            }
            // Both lists are cleared and refilled only after every request succeeded, so a failure
            // on any page leaves the old folders and albums on screen instead of a partial set.
            folders.clear()
            folders.addAll(loadedFolders)
            albums.clear()
            albums.addAll(loadedAlbums)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed load keeps the lists as they are.
        }
    }

    // Keyed on flatTv, so the full reload runs when the TV wide layout is entered and is cancelled
    // when it is left.
    LaunchedEffect(flatTv) { if (flatTv) reloadAll(app, folders, albums) }
    // When the TV grid first gets albums and nothing is selected, move focus
    // into it after a short delay.
    LaunchedEffect(flatTv, albums.isNotEmpty()) {
        if (flatTv && albums.isNotEmpty() && selected == null) {
            // The delay gives the grid time to compose its items before focus is requested;
            // requestFocus throws if the requester is not yet attached, hence runCatching.
            delay(150)
            runCatching { firstAlbumFocus.requestFocus() }
        }
    }
    if (flatTv)
        TvFolderDialogs(
            state = dialog,
            onState = { dialog = it },
            api = app.api,
            onChanged = { scope.launch { reloadAll(app, folders, albums) } },
        )
    if (flatTv)
        ActionHost(
            target = target,
            api = app.api,
            player = app.player,
            folders = folders.toList(),
            onClose = { target = null },
            onChanged = { scope.launch { reloadAll(app, folders, albums) } },
            onEdit = onEdit,
        )
    // Remember the last opened album, so the grid can focus it again once the
    // detail is closed.
    LaunchedEffect(selected) {
        if (selected != null) lastAlbum = selected
    }
    // After navigating inside the right pane, focus it again, unless the grid
    // shows the last opened album and can restore focus on it by itself.
    LaunchedEffect(selected, gridFolder) {
        if (!tv || !fromRight) return@LaunchedEffect
        // Reset before any early return so a later change of selected or gridFolder that did not
        // come from the right pane leaves focus alone.
        fromRight = false
        val lastShown = selected == null &&
            albums.any { it.id == lastAlbum && (app.flat || it.folderId == gridFolder) }
        if (lastShown) return@LaunchedEffect
        delay(150)
        runCatching { firstAlbumFocus.requestFocus() }
    }
    // Back first closes the album, then walks up the folder tree.
    BackHandler(enabled = flatTv && (selected != null || (!app.flat && gridFolder != null))) {
        fromRight = true
        if (selected == null) {
            // Moves the grid to the parent folder; a folder that is not found, or a top-level one,
            // yields null, which is the root.
            gridFolder = folders.firstOrNull { it.id == gridFolder }?.parentId
        } else {
            onSelect(null)
        }
    }
    val library: @Composable () -> Unit = {
        LibraryScreen(
            app.api,
            app.player,
            app.info,
            app::cycleInfo,
            { id -> if (wide) onSelect(id) else openAlbum(id) },
            onSearch,
            onTruth,
            onEdit,
            renameFocus,
            if (wide) {
                { if (selected != null) runCatching { albumFocus.requestFocus() } }
            } else null,
            onPickMeters,
            onPickTheme,
            onSignOut,
            app.flat,
            app::toggleFlat,
            if (flatTv) albums else null,
            if (flatTv) folders else null,
            if (flatTv) {
                { id ->
                    gridFolder = id
                    // Choosing a folder from the library clears the album selection so the right
                    // pane switches back to the grid for that folder.
                    onSelect(null)
                }
            } else null,
        )
    }
    if (!wide) {
        library()
        // Narrow layouts show only the library; albums open through openAlbum instead of the
        // detail pane, so nothing below runs.
        return
    }
    val detail: @Composable BoxScope.() -> Unit = {
        if (selected == null && tv) {
            FolderGrid(
                folders,
                albums,
                gridFolder,
                { id ->
                    fromRight = true
                    gridFolder = id
                },
                { id ->
                    fromRight = true
                    onSelect(id)
                },
                app.player.albumId,
                app.flat,
                lastAlbum,
                app.info,
                { target = Target.OfAlbum(it) },
                { dialog = TvFolderDialog.Menu(it) },
                if (flatTv && !app.flat) {
                    {
                        Text(
                            "+ Folder",
                            modifier = Modifier.tvFocus()
                                .clickable { dialog = TvFolderDialog.Create(gridFolder) }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                } else {
                    {}
                },
            )
        } else if (selected == null) {
            Text("Pick an album", Modifier.align(Alignment.Center), color = Palette.muted)
        } else {
            // Keyed on the album id so switching albums builds a fresh AlbumScreen with its own
            // remembered state instead of reusing the previous one.
            key(selected) {
                AlbumScreen(
                    app.api,
                    app.player,
                    app.info,
                    selected,
                    {
                        fromRight = true
                        onSelect(null)
                    },
                    onEdit,
                    true,
                    albumFocus,
                    { runCatching { renameFocus.requestFocus() } },
                )
            }
        }
    }
    if (flatTv) {
        // In the TV wide layout the library pane is not shown; the whole screen is the focus group
        // that firstAlbumFocus targets.
        Box(Modifier.fillMaxSize().focusRequester(firstAlbumFocus).focusGroup(), content = detail)
        return
    }
    Row(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxHeight()) { library() }
        Box(
            Modifier.weight(1.2f).fillMaxHeight().focusRequester(firstAlbumFocus).focusGroup(),
            content = detail,
        )
    }
}
