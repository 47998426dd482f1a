package app.magnetite.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.magnetite.player.PlayerController

// Now Playing — when no meters are picked it's the cover art with a
// title / artist / album · year block; once the user picks meters, this
// screen swaps to a meters-only layout (the cover + track details hide, the
// meters fill the screen). Deselect all and the cover comes back.

// m:ss from milliseconds; negative values clamp to 0:00.
private fun clock(ms: Long): String {
    // Example: 125999 ms becomes 125 s, which formats as "2:05". The remainder below one second is
    // dropped, not rounded.
    val s = (ms / 1000).toInt().coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NowPlayingScreen(
    player: PlayerController,
    // Selected meter ids and the picker.
    meters: List<String>,
    onPickMeters: () -> Unit,
    // Closed by the toolbar back button or a vertical swipe down from the top
    // of the scroll; the system back button does not call this.
    onClose: () -> Unit,
    onOpenSource: () -> Unit,
    // Full-screen mode: hides the toolbar and, in a landscape viewport, packs
    // the meters two per row.
    fullScreen: Boolean = false,
    // When set, a "Full screen" button shows in the toolbar; null hides it.
    onFullScreen: (() -> Unit)? = null,
    // Track-info density passed to Info.line; findings show from level 2.
    info: Int = 2,
) {
    // The system back button is left disabled on this screen.
    BackHandler(enabled = false, onBack = onClose)
    // On TV, move focus to the "Full screen" button once the screen is shown.
    val fullFocus = remember { FocusRequester() }
    val onTv = LocalTv.current
    // The effect is keyed on whether the button exists, so it runs again when the button appears
    // or disappears. It does not run when only the lambda instance changes.
    LaunchedEffect(onFullScreen != null) {
        if (onFullScreen == null || !onTv) return@LaunchedEffect
        // This waits for the toolbar to be composed and attached before asking for focus.
        kotlinx.coroutines.delay(200)
        // requestFocus throws if the requester is not attached to a node. That can happen when
        // fullScreen hides the toolbar, so the failure is swallowed here.
        runCatching { fullFocus.requestFocus() }
    }
    // Swipe-down-to-close tracks VERTICAL motion only. The scroll position
    // gates it — the pull only fires at the top of the scroll.
    val scroll = rememberScrollState()
    val hz = remember { androidx.compose.runtime.mutableStateOf<Float?>(null) }
    // Poll the transport position while playing; keyed on isPlaying so a
    // paused screen sits idle.
    // The effect restarts whenever the playing flag changes. The loop rechecks player.isPlaying
    // itself, so polling stops soon after a pause. The first refresh also updates a paused screen
    // once.
    LaunchedEffect(player.isPlaying) {
        player.refreshPosition()
        while (player.isPlaying) {
            kotlinx.coroutines.delay(500)
            player.refreshPosition()
        }
    }

    Scaffold(
        modifier = Modifier.pointerInput(Unit) {
            // The threshold is converted to pixels with the current density, so the same physical
            // swipe length is needed on every screen.
            val threshold = 96.dp.toPx()
            awaitEachGesture {
                // The Initial pass with requireUnconsumed = false lets this parent see every drag
                // before the scrolling column or the clickable cover consumes it. Otherwise a
                // swipe that starts on a child would never reach here.
                val first = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                // The scroll position is sampled once, at touch-down. A drag that only reaches the
                // top partway through the gesture does not count as a pull from the top.
                val atTop = scroll.value == 0
                var dx = 0f; var dy = 0f
                while (true) {
                    val ev = awaitPointerEvent(PointerEventPass.Initial)
                    // The gesture ends if the original pointer no longer appears in the event, for
                    // example when it is cancelled. The deltas collected so far are still judged
                    // below.
                    val ch = ev.changes.firstOrNull { it.id == first.id } ?: break
                    val d = ch.positionChange()
                    dx += d.x; dy += d.y
                    if (!ch.pressed) break
                }
                // The drag must be mostly downward, with dy more than twice |dx|. With the
                // threshold at 96 px, dy = 120 and dx = 50 close the screen (120 > 100). With dx =
                // 70 it stays open, because 140 would be needed.
                if (atTop && dy > threshold && dy > kotlin.math.abs(dx) * 2f) onClose()
            }
        },
        topBar = {
            // In full screen the toolbar goes away entirely.
            if (!fullScreen) TopAppBar(
                title = {},
                navigationIcon = { TransportButton(Icon.Back, "Back", onClose) },
                actions = {
                    if (onFullScreen != null) {
                        Text(
                            "Full screen",
                            modifier = Modifier
                                .focusRequester(fullFocus)
                                .tvFocus()
                                .clickable(onClick = onFullScreen)
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                    TransportButton(Icon.Meters, "Meters", onPickMeters)
                },
            )
        },
    ) { padding ->
        if (meters.isNotEmpty()) {
            // METERS-ONLY view. Cover art and track-info details hide so the
            // meters own the whole box area.
            //
            // On TV and on landscape full screen they PACK into a 2-column
            // grid (row-major, equal widths, row heights split the viewport
            // height). Otherwise they stack one per row.
            BoxWithConstraints(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                val outerGap = 8.dp
                if (LocalTv.current || (fullScreen && maxWidth > maxHeight)) {
                    val cols = 2
                    val rows = meters.chunked(cols)
                    // Cell height: equal split of the viewport minus the inter-
                    // row gaps. Width fills via `weight(1f)` per column.
                    val rowH = (maxHeight - outerGap * (rows.size - 1)) / rows.size
                    Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(outerGap),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        for (pair in rows) {
                            Row(
                                Modifier.fillMaxWidth().height(rowH),
                                horizontalArrangement = Arrangement.spacedBy(outerGap),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Each cell gets an equal weight, so both columns in a full row
                                // have the same width whatever the meter is.
                                for (id in pair) {
                                    MeterPanel(Modifier.weight(1f).fillMaxSize()) {
                                        MeterView(
                                            id, player.isPlaying, fill = true, track = player.current,
                                            position = { player.positionMs },
                                        )
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(outerGap, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        for (id in meters) {
                            // Each meter gets its catalog height ×2.2, clamped to
                            // an equal slot of the viewport; poster meters in
                            // full screen take the whole slot.
                            val pref = meterCatalog.firstOrNull { it.id == id }?.heightDp ?: 150
                            val natural = (pref * 2.2f).dp
                            // Example: a maxHeight of 700dp with three meters gives slots of (700
                            // − 16) / 3 = 228dp. A 150 meter (natural 330dp) is clamped to 228dp.
                            val slotH = (this@BoxWithConstraints.maxHeight - outerGap * (meters.size - 1)) / meters.size
                            val panel = if (fullScreen && id.startsWith("poster-")) {
                                Modifier.fillMaxWidth().height(slotH)
                            } else {
                                // Panels that end up shorter than their slot leave spare space.
                                // The CenterVertically arrangement centres that spare space as a
                                // group.
                                Modifier.fillMaxWidth().height(minOf(slotH, natural))
                            }
                            MeterPanel(panel) {
                                MeterView(
                                    id, player.isPlaying, fill = true, track = player.current,
                                    position = { player.positionMs },
                                )
                            }
                        }
                    }
                }
            }
        } else {
            // DEFAULT view: cover art + track text. Narrow viewports stack
            // the cover above the details; a viewport wider than 600dp puts
            // the cover square on the left and the details column on the right.
            BoxWithConstraints(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
                val wide = maxWidth > 600.dp
                if (wide) {
                    // Cover square edge = min(viewport height, 45% of the
                    // viewport width).
                    val cover = minOf(maxHeight, maxWidth * 0.45f)
                    Row(
                        Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(24.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Cover sized to a square at the left; tapping it
                        // opens the source.
                        Cover(
                            player.coverUrl,
                            modifier = Modifier.size(cover)
                                .tvFocus()
                                .clickable(onClick = onOpenSource),
                        )
                        // Details column to the right, vertically centered.
                        // Scrollable so a long info block doesn't overflow.
                        Column(
                            Modifier.weight(1f).fillMaxHeight()
                                .verticalScroll(scroll),
                            horizontalAlignment = Alignment.Start,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            TrackDetails(player, info, Alignment.Start)
                        }
                    }
                } else {
                    Column(
                        Modifier.fillMaxSize().verticalScroll(scroll),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        // Cover art; tappable to open the source.
                        Cover(player.coverUrl, modifier = Modifier.fillMaxWidth(0.7f).clickable(onClick = onOpenSource))
                        Spacer(Modifier.height(20.dp))
                        TrackDetails(player, info, Alignment.CenterHorizontally)
                    }
                }
            }
        }
    }
}

// The now-playing text block (title / artist / album · year / position /
// source-info line / findings) at the chosen density. Shared by the narrow
// Column and the wide Row column so the two layouts can't drift.
@Composable
private fun TrackDetails(player: PlayerController, info: Int, align: Alignment.Horizontal) {
    val current = player.current
    // Any alignment other than Start produces centred text.
    val textAlign = if (align == Alignment.Start) TextAlign.Start else TextAlign.Center
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = align,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A missing title still takes a line, as empty text, so the block keeps its height. A
        // missing artist adds no line.
        Text(player.title ?: "", style = MaterialTheme.typography.headlineSmall, textAlign = textAlign)
        player.artist?.let {
            Text(it, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary, textAlign = textAlign)
        }
        // Fold the year into the album line: "album · year".
        val sub = listOfNotNull(current?.album, current?.year?.toString()).joinToString(" · ")
        if (sub.isNotEmpty()) Text(sub, color = Palette.muted, textAlign = textAlign)
        // Transport position text, when the player has one.
        player.positionText()?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = Palette.muted,
                textAlign = textAlign,
            )
        }
        // Source-info line at the chosen density.
        current?.let { track ->
            val line = Info.line(track, info)
            if (line.isNotEmpty()) {
                Text(
                    line,
                    modifier = Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = Palette.muted,
                    textAlign = textAlign,
                )
            }
            // From level 2, up to three "!" findings coloured by level.
            if (info >= 2) {
                // At most three findings are shown. Each is prefixed with "!" and coloured by its
                // own level through flagColor.
                for (f in Info.findings(track, max = 3)) {
                    Text(
                        "! ${f.label}",
                        style = MaterialTheme.typography.bodySmall,
                        color = flagColor(f.level),
                        textAlign = textAlign,
                    )
                }
            }
        }
    }
}
