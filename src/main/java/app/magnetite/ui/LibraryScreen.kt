/*
 * Shows the music library as one scrolling list, either a tree of folders with their albums or a
 * flat list of every album, and lets the user page, refresh, drag, edit folders and move a cursor
 * by keys. LibraryScreen keeps the album and folder lists, which the caller may share, and fills
 * them through Api: folders come in one call and albums a page at a time. The visible rows are
 * rebuilt on each recomposition from those lists, the set of open folders and the flat flag. A
 * cursor kept as a row key string such as "f7" or "a12" drives the key handling. Every change made
 * through Api ends in a full reload from page one, and FolderRow and AlbumRow draw single rows
 * tinted by rowTint.
 */
package app.magnetite.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.magnetite.data.Album
import app.magnetite.data.Api
import app.magnetite.data.Folder
import app.magnetite.player.PlayerController
import coil3.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * info indexes the menu labels off, DR and all, and AlbumRow reads it as a level; onFolder hears
 * about every folder opened or closed by tap or Enter; focus only matters off TV, where the
 * Scaffold holds key focus.
 */
@Composable
fun LibraryScreen(
    api: Api,
    player: PlayerController,
    info: Int,
    onCycleInfo: () -> Unit,
    onOpen: (Int) -> Unit,
    onSearch: () -> Unit,
    onTruth: () -> Unit,
    onEdit: (Int) -> Unit,
    focus: FocusRequester = remember { FocusRequester() },
    onSwitchPane: (() -> Unit)? = null,
    onPickMeters: () -> Unit,
    onPickTheme: () -> Unit,
    onSignOut: () -> Unit,
    flat: Boolean = false,
    onToggleFlat: () -> Unit = {},
    sharedAlbums: SnapshotStateList<Album>? = null,
    sharedFolders: SnapshotStateList<Folder>? = null,
    onFolder: ((Int?) -> Unit)? = null,
) {
    // Albums may be shared by the caller; otherwise this screen owns them.
    val albums = sharedAlbums ?: remember { mutableStateListOf<Album>() }
    // page is the last album page loaded, with 0 meaning none yet.
    var page by remember { mutableStateOf(0) }
    // Starting at 1 lets the first loadMore pass its guard (0 < 1) before the server has reported
    // the real page count.
    var lastPage by remember { mutableStateOf(1) }
    var error by remember { mutableStateOf<String?>(null) }

    // Asks for the page after the current one, appends its albums and takes both counters from the
    // response meta, so the server decides when paging stops. On failure the counters stay put and
    // only the error text changes.
    suspend fun loadMore() {
        if (page >= lastPage) return
        try {
            val p = api.albums(page + 1)
            albums.addAll(p.data)
            page = p.meta.currentPage
            lastPage = p.meta.lastPage
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message
        }
    }

    // Folders are shared the same way.
    val folders = sharedFolders ?: remember { mutableStateListOf<Folder>() }
    val scope = rememberCoroutineScope()
    // Null means no dialog; setting a FolderDialog opens the AlertDialog below for that case.
    var dialog by remember { mutableStateOf<FolderDialog?>(null) }
    // The folder currently under a drag.
    var dropOn by remember { mutableStateOf<Int?>(null) }

    // Re-read the folders and page the albums in again from the start.
    suspend fun reload() {
        // Folders are fetched first, so if that call fails the albums and page counters are left
        // untouched.
        try {
            val f = api.folders()
            folders.clear()
            folders.addAll(f)
            // Clearing the albums and setting page 0 and lastPage 1 lets loadMore fetch page 1,
            // after which the page effect below fetches the rest.
            albums.clear()
            page = 0
            lastPage = 1
            error = null
            loadMore()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message
        }
    }

    // Wraps reload in the screen's scope so click handlers and finished API calls can start it
    // without suspending.
    fun refresh() = scope.launch { reload() }

    // Runs once each time the screen enters composition.
    LaunchedEffect(Unit) {
        // Folders always reload; albums only when nothing has paged them in yet.
        try {
            // Cleared once the fetch succeeds, so a failed one keeps the shared folders.
            api.folders().let { folders.clear(); folders.addAll(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message
        }
        // A shared list that already holds albums is taken as loaded, so no first page is
        // requested.
        if (albums.isEmpty()) loadMore()
    }

    // Keep paging until the last page is in.
    LaunchedEffect(page) {
        // Each finished page changes page and restarts this effect. Example: lastPage 3 gives page
        // 1 then loads 2, page 2 then loads 3, and page 3 falls outside 1 until 3, which stops it.
        // Page 0 is outside the range, so this never repeats the first load.
        if (page in 1 until lastPage) loadMore()
    }

    // Walks up from the playing album's folder; the step cap guards against a parent cycle.
    fun holdsPlaying(folder: Folder): Boolean {
        // Nothing lights up when nothing is playing or when the playing album is not among the
        // loaded pages.
        val albumId = player.albumId ?: return false
        var at = albums.firstOrNull { it.id == albumId }?.folderId
        var steps = 0
        while (at != null) {
            // After 50 checks it stops and answers false.
            if (steps++ >= 50) return false
            if (at == folder.id) return true
            at = folders.firstOrNull { it.id == at }?.parentId
        }
        return false
    }

    // The folders this screen has opened.
    val expanded = remember { mutableStateListOf<Int>() }
    val listState = rememberLazyListState()
    val dragState = remember { DragState() }
    // The row being dragged.
    var dragging by remember { mutableStateOf<Any?>(null) }
    // A non-null target shows the album action sheet from ActionHost; null hides it.
    var actionTarget by remember { mutableStateOf<Target?>(null) }

    // ActionHost gets a copy of the folder list, and its two lambdas clear the target and reload
    // the library.
    ActionHost(
        actionTarget, api, player, folders.toList(),
        { actionTarget = null },
        { refresh() },
        onEdit,
    )

    dialog?.let { d ->
        var name by remember(d) { mutableStateOf((d as? FolderDialog.Rename)?.name ?: "") }
        var problem by remember(d) { mutableStateOf<String?>(null) }

        // On success the dialog closes and the library reloads. On failure the dialog stays open
        // and shows the message under the field.
        fun run(block: suspend () -> Unit) = scope.launch {
            try {
                block()
                dialog = null
                refresh()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                problem = e.message
            }
        }

        AlertDialog(
            onDismissRequest = { dialog = null },
            title = {
                Text(
                    when (d) {
                        is FolderDialog.Create -> if (d.parent == null) "New folder" else "New subfolder"
                        is FolderDialog.Rename -> "Rename folder"
                        is FolderDialog.Delete -> "Delete \"${d.name}\"?"
                    },
                )
            },
            text = {
                Column {
                    // Delete needs no name, which is also why its confirm button is always
                    // enabled.
                    if (d is FolderDialog.Delete) {
                        Text("Its albums and subfolders move up one level. No music is deleted.")
                    } else {
                        OutlinedTextField(
                            value = name,
                            onValueChange = { name = it },
                            label = { Text("Folder name") },
                            singleLine = true,
                            modifier = Modifier.dpadLeavesField(),
                        )
                    }
                    problem?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = d is FolderDialog.Delete || name.isNotBlank(),
                    onClick = {
                        when (d) {
                            is FolderDialog.Create -> run { api.createFolder(name.trim(), d.parent) }
                            is FolderDialog.Rename -> run { api.renameFolder(d.id, name.trim()) }
                            is FolderDialog.Delete -> run { api.deleteFolder(d.id) }
                        }
                    },
                ) { Text(if (d is FolderDialog.Delete) "Delete" else "Save") }
            },
            dismissButton = { TextButton(onClick = { dialog = null }) { Text("Cancel") } },
        )
    }

    // The ids of a folder and everything below it.
    fun under(folder: Folder): Set<Int> {
        // Repeats passes over all folders until one pass adds nothing, each pass adding any folder
        // whose parent is already in the set. Example: A holds B, B holds C, listed as C, B, A.
        // Pass one adds B, pass two adds C, pass three adds nothing and stops. Because add refuses
        // ids already present, a parent cycle cannot make this loop forever.
        val ids = mutableSetOf(folder.id)
        var grew = true
        while (grew) {
            grew = false
            for (f in folders) {
                if (f.parentId in ids && ids.add(f.id)) grew = true
            }
        }
        return ids
    }

    // Depth-tagged rows: each folder, then (when open) its subfolders and albums.
    fun tree(parent: Int?, depth: Int): List<Pair<Int, Any>> =
        folders.filter { it.parentId == parent }.flatMap { f ->
            listOf<Pair<Int, Any>>(depth to f) +
                if (f.id in expanded) {
                    // An open folder lists its subfolders before its albums, both one level
                    // deeper. Example: open root folder A holding subfolder B and album X gives
                    // (0,A), (1,B), (1,X); a closed folder adds only its own row.
                    tree(f.id, depth + 1) + albums.filter { it.folderId == f.id }.map { depth + 1 to it }
                } else {
                    emptyList()
                }
        }

    // The f and a prefixes keep a folder and an album with the same numeric id apart. The same
    // scheme serves the LazyColumn keys and the "f$it" parent jumps in left.
    fun rowKey(row: Pair<Int, Any>): String =
        if (row.second is Folder) "f${(row.second as Folder).id}" else "a${(row.second as Album).id}"

    // Folders first, then loose albums. Flat mode ignores folders.
    val rows = if (flat) albums.map { 0 to it }
        else tree(null, 0) + albums.filter { it.folderId == null }.map { 0 to it }

    // Where the selection is. Starts unset, so the first arrow lands on the top
    // row (or the last one on Up).
    var cursorKey by remember { mutableStateOf<String?>(null) }
    var atSearch by remember { mutableStateOf(false) }

    // With no cursor, or a cursor whose row has gone (for example inside a folder just closed),
    // Down lands on the first row and Up on the last. Otherwise it moves by delta and clamps at
    // both ends, so Down on the last row stays there.
    fun moveCursor(delta: Int) {
        if (rows.isEmpty()) return
        val at = rows.indexOfFirst { rowKey(it) == cursorKey }
        val n = (if (at < 0) (if (delta > 0) 0 else rows.lastIndex) else at + delta)
            .coerceIn(0, rows.lastIndex)
        cursorKey = rowKey(rows[n])
        // Scroll only when the row reaches the visible edge, keeping two rows above it.
        val visible = listState.layoutInfo.visibleItemsInfo
        // Row indices equal LazyColumn item indices because the error item comes after all rows. A
        // row strictly between the first and last visible items needs no scroll; at an edge or off
        // screen the list scrolls so it sits third from the top, for example row 10 goes to item
        // 8.
        if (visible.isNotEmpty() && n > visible.first().index && n < visible.last().index) return
        scope.launch { listState.animateScrollToItem((n - 2).coerceAtLeast(0)) }
    }

    // Home and End, scrolling without animation to the chosen end.
    fun jump(last: Boolean) {
        if (rows.isEmpty()) return
        cursorKey = rowKey(rows[if (last) rows.lastIndex else 0])
        scope.launch { listState.scrollToItem(if (last) rows.lastIndex else 0) }
    }

    // Null when the cursor is unset or its row is no longer in the list.
    fun current(): Any? = rows.firstOrNull { rowKey(it) == cursorKey }?.second

    // Enter toggles a folder, as a tap does, and reports it to onFolder; on an album it opens it.
    fun openCurrent() {
        when (val node = current()) {
            is Folder -> {
                if (node.id in expanded) expanded.remove(node.id)
                else expanded.add(node.id)
                onFolder?.invoke(node.id)
            }
            is Album -> onOpen(node.id)
        }
    }

    // Right only opens a folder and never closes one, so pressing it twice leaves the folder open.
    fun right() {
        when (val node = current()) {
            is Folder -> if (node.id !in expanded) expanded.add(node.id)
            is Album -> onOpen(node.id)
        }
    }

    // Collapse an open folder, otherwise step the cursor up to the parent folder.
    fun left() {
        // A root folder that is already closed, or an album with no folder, leaves the cursor
        // where it is.
        when (val node = current()) {
            is Folder -> if (node.id in expanded) expanded.remove(node.id)
                else node.parentId?.let { cursorKey = "f$it" }
            is Album -> node.folderId?.let { cursorKey = "f$it" }
        }
    }

    // Chooses between two focus models: on TV each row takes focus, off TV one handler on the
    // Scaffold reads the keys.
    val tv = LocalTv.current
    // Off TV, take key focus so the keyboard handler below sees the keys.
    LaunchedEffect(Unit) { if (tv) return@LaunchedEffect; runCatching { focus.requestFocus() } }
    // On TV, put focus on the first row, retrying while the rows are laid out.
    // With no rows, focus stays where it was.
    val firstRow = remember { FocusRequester() }
    // Keyed on whether rows exist, so it runs on entry and again when the list first fills.
    // requestFocus throws until the first row is attached, so it retries 15 times 100 ms apart,
    // about 1.5 s, and then gives up quietly.
    LaunchedEffect(rows.isNotEmpty()) {
        if (!tv) return@LaunchedEffect
        if (rows.isEmpty()) return@LaunchedEffect
        repeat(15) {
            if (runCatching { firstRow.requestFocus() }.isSuccess) return@LaunchedEffect
            delay(100)
        }
    }

    // Rebuilt when any key changes, including the row list. Returning true consumes the key;
    // key-up events and unknown keys return false and pass through.
    val onKey: (KeyEvent) -> Boolean = remember(
        rows, listState, scope, onOpen, onFolder, onSearch, onCycleInfo, onSwitchPane, player,
    ) {
        { event: KeyEvent ->
            if (event.type != KeyEventType.KeyDown) {
                false
            } else {
                when (event.key) {
                    Key.DirectionDown -> { moveCursor(1); true }
                    Key.DirectionUp -> { moveCursor(-1); true }
                    Key.MoveHome -> { jump(false); true }
                    Key.MoveEnd -> { jump(true); true }
                    Key.DirectionRight -> { right(); true }
                    Key.DirectionLeft -> { left(); true }
                    Key.Enter -> { openCurrent(); true }
                    Key.Slash -> { atSearch = true; onSearch(); true }
                    Key.I -> { onCycleInfo(); true }
                    // Tab is consumed only when a pane switch exists; otherwise it goes on to
                    // normal focus movement.
                    Key.Tab -> onSwitchPane?.let { it(); true } ?: false
                    else -> false
                }
            }
        }
    }

    // Keyboard only: on TV the rows take focus themselves.
    Scaffold(
        modifier = if (!tv) Modifier.focusRequester(focus).focusable().onPreviewKeyEvent(onKey) else Modifier,
        topBar = {
            DenseBar("Library") {
                TransportButton(Icon.Search, "Search", onSearch)
                TransportButton(Icon.Meters, "Meters", onPickMeters)
                // Secondary actions go behind Menu.
                var showMenu by remember { mutableStateOf(false) }
                // The Box anchors the drop-down menu to the Menu button.
                Box {
                    TransportButton(Icon.Menu, "Menu", { showMenu = true })
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        DropdownMenuItem(
                            text = { Text("View: ${if (flat) "flat" else "folders"}") },
                            onClick = { showMenu = false; onToggleFlat() },
                        )
                        DropdownMenuItem(
                            text = { Text("New folder") },
                            onClick = { showMenu = false; dialog = FolderDialog.Create(null) },
                        )
                        DropdownMenuItem(
                            text = { TruthTagLabel() },
                            onClick = { showMenu = false; onTruth() },
                        )
                        // The label index matches the levels AlbumRow checks: 1 shows DR, 2 also
                        // shows problem marks.
                        DropdownMenuItem(
                            // One entry that cycles the info mode; the menu stays open.
                            text = { Text("Info: ${listOf("off", "DR", "all")[info]}") },
                            onClick = { onCycleInfo() },
                        )
                        DropdownMenuItem(
                            text = { Text("Theme") },
                            onClick = { showMenu = false; onPickTheme() },
                        )
                        DropdownMenuItem(
                            text = { Text("Sign out") },
                            onClick = { showMenu = false; onSignOut() },
                        )
                    }
                }
            }
        },
    ) { pad ->
        PullRefresh(pad, ::reload) {
            // The count covers albums loaded so far and grows as pages arrive; folders are not
            // counted.
            Pane("Library (${albums.size})", Modifier.fillMaxSize()) {
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(top = 8.dp, bottom = 8.dp),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // The item key follows rowKey, so rows keep their identity and scroll position
                    // when folders open or close.
                    items(rows, key = { (_, node) -> if (node is Folder) "f${node.id}" else "a${(node as Album).id}" }) { row ->
                        // Only the very first row takes the TV focus.
                        val base = if (row === rows.first()) Modifier.focusRequester(firstRow) else Modifier
                        // The cursor tint is drawn only off TV; on TV the focused row stands in
                        // for it.
                        val selected = !tv && rowKey(row) == cursorKey
                        when (val node = row.second) {
                            is Folder -> FolderRow(
                                folder = node,
                                depth = row.first,
                                expanded = node.id in expanded,
                                // Lights up every folder above the playing album.
                                playing = holdsPlaying(node),
                                selected = selected,
                                dropping = dropOn == node.id,
                                onToggle = {
                                    if (node.id in expanded) expanded.remove(node.id)
                                    else expanded.add(node.id)
                                    onFolder?.invoke(node.id)
                                },
                                onNewFolder = { dialog = FolderDialog.Create(node.id) },
                                onRename = { dialog = FolderDialog.Rename(node.id, node.name) },
                                onDelete = { dialog = FolderDialog.Delete(node.id, node.name) },
                                modifier = base
                                    .dragSource(dragState, node) { dragging = it }
                                    .dropTarget(dragState, onHover = { over -> dropOn = if (over) node.id else null }) { item ->
                                        // A folder can't go into its own subtree.
                                        if (item is Folder && node.id in under(item)) return@dropTarget false
                                        // The drop is accepted at once and the move runs
                                        // afterwards in the screen's scope. Its failure shows in
                                        // the error at the end of the list, and its success
                                        // reloads everything. Dropping a folder on itself or on a
                                        // folder inside it is refused above, because under
                                        // includes the dragged folder itself.
                                        scope.launch {
                                            try {
                                                when (item) {
                                                    is Album -> api.moveAlbum(item.id, node.id)
                                                    is Folder -> api.moveFolder(item.id, node.id)
                                                }
                                                refresh()
                                            } catch (e: CancellationException) {
                                                throw e
                                            } catch (e: Exception) {
                                                error = e.message
                                            }
                                        }
                                        true
                                    },
                            )
                            is Album -> AlbumRow(
                                album = node,
                                depth = row.first,
                                info = info,
                                playing = player.albumId == node.id,
                                selected = selected,
                                onOpen = OpenAlbumUnlessDragging(dragState, onOpen, node),
                                onShowMenu = { actionTarget = Target.OfAlbum(node) },
                                modifier = base.dragSource(dragState, node) { dragging = it },
                            )
                        }
                    }
                    // Always present as the last item, and empty when there is no error.
                    item {
                        // Load errors show at the end of the list.
                        error?.let {
                            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
                        }
                    }
                }
            }
        }
    }
}

/** The Library menu's entry for the Truth view. */
@Composable
private fun TruthTagLabel() = Text("Truth")

/** Cursor and drop highlights of a library row: a drag over it shows stronger than the cursor. */
@Composable
private fun rowTint(selected: Boolean, dropping: Boolean = false): Color = when {
    // Checked first, so a row that is both selected and under a drag shows the drop tint.
    dropping -> MaterialTheme.colorScheme.primary.copy(alpha = 0.28f)
    selected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
    else -> Color.Transparent
}

/**
 * One folder of the tree, indented by [depth]: a tap opens or closes it, and its menu offers a new
 * subfolder, rename and delete. [playing] colours a folder that holds the playing album.
 */
@Composable
private fun FolderRow(
    folder: Folder,
    depth: Int,
    expanded: Boolean,
    playing: Boolean,
    selected: Boolean,
    dropping: Boolean,
    onToggle: () -> Unit,
    onNewFolder: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each folder row keeps its own menu state.
    var menu by remember { mutableStateOf(false) }
    // Indent grows 16 dp per level from 8 dp: depth 0 starts at 8 dp, depth 2 at 40 dp.
    Row(
        modifier.fillMaxWidth().background(rowTint(selected, dropping)).tvFocus().clickable(onClick = onToggle)
            .padding(start = 8.dp + 16.dp * depth, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The arrow shows open or closed, and the accent colour marks a folder above the playing
        // album.
        Text(
            "${if (expanded) "▾" else "▸"} ${folder.name}", Modifier.weight(1f),
            color = if (playing) Palette.accent else MaterialTheme.colorScheme.primary,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Box {
            TransportButton(Icon.Menu, "Folder menu", { menu = true }, 36.dp)
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                DropdownMenuItem(text = { Text("New subfolder…") }, onClick = { menu = false; onNewFolder() })
                DropdownMenuItem(text = { Text("Rename…") }, onClick = { menu = false; onRename() })
                DropdownMenuItem(text = { Text("Delete…") }, onClick = { menu = false; onDelete() })
            }
        }
    }
}

/**
 * One album, indented by [depth]: title and artist, the DR value from info level 1 and a "!" for
 * problems from level 2. A tap opens it; the menu button opens its action sheet.
 */
@Composable
private fun AlbumRow(
    album: Album,
    depth: Int,
    info: Int,
    playing: Boolean,
    selected: Boolean,
    onOpen: () -> Unit,
    onShowMenu: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Uses the same indent rule as FolderRow, so an album lines up with the subfolders of its
    // folder.
    Row(
        modifier.fillMaxWidth().background(rowTint(selected)).tvFocus().clickable(onClick = onOpen)
            .padding(start = 8.dp + 16.dp * depth, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // displayArtist is preferred, and artist is used only when it is null.
        Text(
            nameAndRest(album.title, album.displayArtist ?: album.artist, playing, if (playing) Palette.accent else Palette.text),
            Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, inlineContent = playInline,
        )
        // No DR text appears when Info.dr returns null for this album.
        if (info >= 1) Info.dr(album.dr)?.let {
            Text(it, Modifier.padding(start = 8.dp), color = Palette.muted, style = MaterialTheme.typography.bodySmall)
        }
        // A missing problem count counts as zero, so no mark appears.
        if (info >= 2 && (album.problems ?: 0) > 0) Text("!", Modifier.padding(start = 6.dp), color = Palette.red)
        TransportButton(Icon.Menu, "Album menu", onShowMenu, 36.dp)
    }
}

/** Square, cropped album cover. */
@Composable
fun Cover(
    url: String?,
    modifier: Modifier = Modifier,
) {
    // aspectRatio 1 makes it square and Crop fills that square, cutting off the overflow. A null
    // content description leaves it out of accessibility reading.
    AsyncImage(
        model = url,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = modifier
            .aspectRatio(1f)
            .clip(MaterialTheme.shapes.small),
    )
}
