/*
 * Shows one album's header and tracklist, loaded from the api and played through the player
 * controller, in one of two layouts picked by LocalTv. A fetch runs whenever id changes and fills
 * two state holders, album and error; both layouts read them and show a message until an album
 * arrives. The TV layout puts a scrolling cover column beside a tracklist drawn at 1.2× density,
 * then returns early. Other devices get a Scaffold with a bar, pull-to-refresh and one lazy list
 * whose rows report focus into focusedTrack. Track options go through target into ActionHost,
 * which can clear the target or trigger a reload.
 */
package app.magnetite.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.magnetite.data.Album
import app.magnetite.data.Api
import app.magnetite.player.PlayerController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Tracklist for one album.
 *
 * [focus]: a requester attached to the screen so the caller can move key focus into it.
 */
@Composable
fun AlbumScreen(
    api: Api,
    player: PlayerController,
    info: Int,
    id: Int,
    onBack: () -> Unit,
    onEdit: (Int) -> Unit = {},
    embedded: Boolean = false,
    focus: FocusRequester = remember { FocusRequester() },
    onSwitchPane: (() -> Unit)? = null,
    onPickMeters: (() -> Unit)? = null,
) {
    // Keyed on id, so another album starts from loading instead of showing the last one's tracks.
    var album: Album? by remember(id) { mutableStateOf<Album?>(null) }
    // Holds the last failure message. If the exception has no message, error stays null and the
    // screen keeps showing "Loading…". A failed refresh after a successful load leaves album set,
    // so the error is stored but not displayed.
    var error: String? by remember(id) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    /**
     * Fetch the album and publish the outcome into the two state holders the screen
     * observes. CancellationException is rethrown, not folded into the error message.
     */
    suspend fun load() {
        try {
            // error is cleared only on success; a failure leaves album at its previous value,
            // which is null for a fresh id.
            album = api.album(id); error = null
        } catch (cause: CancellationException) {
            // Rethrowing lets the coroutine end normally when the effect or scope is cancelled,
            // for example on an id change.
            throw cause
        } catch (cause: Exception) { error = cause.message }
    }

    // Restarts the fetch for each new id and cancels any fetch still running for the old one.
    LaunchedEffect(id) { load() }

    // Not keyed on id, so an open options target survives a switch to another album.
    var target: Target? by remember { mutableStateOf(null) }
    // Index of the focused track row, which the keys also move; -1 until a row gets focus.
    val focusedTrack = remember { mutableStateOf(-1) }
    // Used only by the non-TV list. There the header is item 0, so track i sits at list index i+1.
    val listState = rememberLazyListState()
    // D-pad handling for the album list.
    val onKey = AlbumKeyHandler(onSwitchPane, onBack, player, album, focusedTrack, listState, scope, id)

    // The first callback dismisses the options by clearing target. The second reloads the album by
    // launching load in the screen's scope.
    ActionHost(target, api, player, emptyList(), { target = null }, {
        scope.launch { load() }
    }, onEdit)
    // System back leaves the screen.
    BackHandler(onBack = onBack)

    // On TV the whole layout below is used and the function returns before the Scaffold is built.
    if (LocalTv.current) {
        val loaded = album
        // Returns early, so the focus effect and layout below run only once an album is present.
        if (loaded == null) { ScrollingMessage(error ?: "Loading…"); return }
        // Focus the tracklist shortly after the album opens.
        val trackFocus = remember { FocusRequester() }
        // Keyed on the loaded album's id, so a refresh of the same album does not pull focus back.
        LaunchedEffect(loaded.id) {
            delay(200)
            // runCatching absorbs an exception from requestFocus, so a failed attempt does not
            // cancel or crash the effect.
            runCatching { trackFocus.requestFocus() }
        }
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background,
            contentColor = MaterialTheme.colorScheme.onBackground) {
            Column(modifier = Modifier.fillMaxSize()) {
                // Button to leave the album.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "\u2190 Back",
                        modifier = Modifier.tvFocus().clickable(onClick = onBack)
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium,
                    )
                }

                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    BoxWithConstraints(
                        modifier = Modifier.widthIn(max = 920.dp).fillMaxSize()
                            .padding(horizontal = 24.dp, vertical = 8.dp),
                    ) {
                        // Cover side is maxHeight minus 130dp, clamped between 96dp and 240dp.
                        // Example: maxHeight 300dp gives 170dp, 200dp gives 96dp, and 500dp gives
                        // 240dp.
                        val coverSize = minOf(240.dp, (maxHeight - 130.dp).coerceAtLeast(96.dp))
                        Row(modifier = Modifier.fillMaxSize(),
                            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            // The column is at least 200dp wide even when the cover is smaller.
                            // That keeps room for the title text, and the verticalScroll handles
                            // overflow on short screens.
                            Column(
                                modifier = Modifier
                                    .width(coverSize.coerceAtLeast(200.dp))
                                    .fillMaxHeight()
                                    .verticalScroll(rememberScrollState()),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Cover(loaded.coverUrl, Modifier.size(coverSize))
                                Spacer(Modifier.height(4.dp))
                                Text(loaded.title, color = Palette.text, style = MaterialTheme.typography.titleMedium, maxLines = 2)
                                val artist = loaded.displayArtist ?: loaded.artist
                                if (artist != null) Text(artist, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge, maxLines = 1)
                                // Tracks with no duration count as zero. The length part is
                                // dropped when the total is not positive.
                                val length = loaded.tracks.sumOf { it.duration ?: 0.0 }
                                Text(
                                    listOfNotNull(
                                        loaded.year?.toString(),
                                        "${loaded.tracks.size} tracks",
                                        formatDuration(length).takeIf { length > 0 },
                                    ).joinToString(" · "),
                                    color = Palette.muted, style = MaterialTheme.typography.bodyMedium,
                                )
                                // The dynamic-range line appears only when info is at least 1 and
                                // albumDr returns a value.
                                if (info >= 1) Info.albumDr(loaded)?.let { dr ->
                                    Text(Info.dr(dr)!!, color = Palette.muted, style = MaterialTheme.typography.bodyMedium)
                                }
                            }
                            // A 1dp vertical divider between the cover column and the tracklist.
                            Box(modifier = Modifier.padding(horizontal = 24.dp).fillMaxHeight().width(1.dp)
                                .background(Palette.muted.copy(alpha = 0.35f)))
                            // Tracklist drawn at 1.2× density for larger rows.
                            val outerDensity = LocalDensity.current
                            // fontScale is kept, so text and dp sizes both grow by 1.2×. A row
                            // sized 40.dp here takes the pixels a 48.dp row would outside.
                            CompositionLocalProvider(
                                LocalDensity provides Density(
                                    outerDensity.density * 1.2f,
                                    outerDensity.fontScale,
                                )
                            ) {
                                LazyColumn(modifier = Modifier.weight(1f).fillMaxHeight(),
                                    contentPadding = PaddingValues(vertical = 8.dp)) {
                                    // Keys must be unique within a lazy list, so each track id may
                                    // appear only once. Every row shares trackFocus, which the
                                    // delayed effect targets.
                                    itemsIndexed(loaded.tracks, key = { _, it -> it.id }) { i, track ->
                                        TrackRow(i, track, loaded, player, trackFocus, albumId = id, info = info,
                                            onOptions = { target = Target.OfTrack(track) })
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Ends the TV branch.
        return
    }

    // The screen takes focus through focus. onPreviewKeyEvent gives onKey each key event before
    // child rows see it.
    Scaffold(modifier = if (LocalTv.current) Modifier else Modifier.focusRequester(focus).focusable().onPreviewKeyEvent(onKey),
        topBar = { DenseBar(album?.title ?: "", if (embedded && !LocalTv.current) null else onBack) {
            // Meters button only when not embedded.
            if (!embedded && onPickMeters != null) TransportButton(Icon.Meters, "Meters", onPickMeters)
        } }) { padding ->
        PullRefresh(padding, ::load) {
            // Read once into a local so the smart cast holds for the rest of the block.
            val loaded = album
            if (loaded == null) ScrollingMessage(error ?: "Loading…")
            else Pane(listOfNotNull(loaded.title, loaded.displayArtist ?: loaded.artist).joinToString(" — ").ifEmpty { "Album" }, Modifier.fillMaxSize()) {
                LazyColumn(modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(top = 8.dp, bottom = 8.dp)) {
                    // The header scrolls with the tracks as the first list item.
                    item {
                        Row(modifier = Modifier.padding(start = 10.dp, end = 10.dp, bottom = 8.dp),
                            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            Cover(loaded.coverUrl, Modifier.size(96.dp))
                            Column(modifier = Modifier.padding(start = 12.dp), verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start) {
                                Text(loaded.title, style = MaterialTheme.typography.titleMedium)
                                // Only displayArtist is shown here, with no fallback to artist as
                                // in the TV header.
                                val artist = loaded.displayArtist
                                if (artist != null) Text(artist, color = MaterialTheme.colorScheme.primary)
                                val length = loaded.tracks.sumOf { it.duration ?: 0.0 }
                                Text(
                                    listOfNotNull(
                                        loaded.year?.toString(),
                                        "${loaded.tracks.size} tracks",
                                        formatDuration(length).takeIf { length > 0 },
                                    ).joinToString(" · "),
                                    color = Palette.muted, style = MaterialTheme.typography.bodySmall,
                                )
                                if (info >= 1) Info.albumDr(loaded)?.let { dr ->
                                    Text(Info.dr(dr)!!, color = Palette.muted, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                    // The focused index is positional, so it refers to the track at i in the
                    // current list, not to a track id.
                    itemsIndexed(loaded.tracks, key = { _, it -> it.id }) { i, track ->
                        TrackRow(i, track, loaded, player, albumId = id, info = info,
                            onOptions = { target = Target.OfTrack(track) },
                            onFocused = { focusedTrack.value = i }, selected = focusedTrack.value == i)
                    }
                }
            }
        }
    }
}

/**
 * Whole seconds are truncated before formatting. Example: 45.7 gives "45 s", 2400 gives "40 min",
 * and 3725 gives "1 h 02 min".
 */
private fun formatDuration(seconds: Double): String {
    val s = seconds.toInt()
    val m = s / 60
    if (m < 1) return "$s s"
    // From 60 minutes up, hours and zero-padded remaining minutes are shown, and leftover seconds
    // are dropped.
    if (m >= 60) return String.format("%d h %02d min", m / 60, m % 60)
    return "$m min"
}
