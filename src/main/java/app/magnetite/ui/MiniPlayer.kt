/*
 * Renders a compact playback bar and a stereo level meter with Jetpack Compose. MiniPlayer reads
 * PlayerController state, refreshes the position every 500 ms while playing, and passes a 0..1
 * fraction to SeekBar. SeekBar sends drag previews back through onDrag into a local drag state,
 * which overrides the player's position until onDone clears it and seeks. LevelBars runs a
 * per-frame loop that samples MeterTap snapshots and maps linear levels onto a 60 dB scale with
 * level(). Its bars and peak markers fall at fixed rates and are drawn as 40 segments per channel.
 */
package app.magnetite.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.magnetite.player.MeterTap
import app.magnetite.player.PlayerController
import kotlinx.coroutines.delay
import kotlin.math.log10
import kotlin.math.max

// Bottom transport bar: seek bar, meter or cover thumbnail, track info
// and transport buttons. Shows nothing while there is no title.
@Composable
fun MiniPlayer(
    player: PlayerController,
    info: Int,
    meters: List<String>,
    showMeters: Boolean,
    onPickMeters: () -> Unit,
    onOpenSource: (() -> Unit)? = null,
    onOpen: () -> Unit,
) {
    // Returning before any remember or effect means nothing is emitted while the title is null;
    // all state starts fresh once a title appears.
    val title = player.title ?: return
    // Holds the seek fraction while a finger is on the bar; null means the bar follows the
    // player's position.
    val drag = remember { mutableStateOf<Float?>(null) }

    // The bar owns the ticker: while something is playing (and this
    // composition is alive) keep the position fresh at 2 Hz.
    LaunchedEffect(player.isPlaying) {
        // The effect restarts each time isPlaying flips, so this first refresh also captures the
        // final position right after a pause.
        player.refreshPosition()
        while (player.isPlaying) {
            delay(500)
            player.refreshPosition()
        }
    }

    Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceVariant) {
        Column {
            // Clamping to 1 prevents division by zero; the bar is disabled in that case anyway.
            val duration = player.durationMs.coerceAtLeast(1)
            // Example: position 30000 ms of 120000 ms shows 0.25; a drag in progress replaces that
            // with the finger's fraction.
            val shown = (drag.value ?: (player.positionMs.toFloat() / duration)).coerceIn(0f, 1f)
            // A null from onDone means a cancelled drag, so only the preview is cleared; 0.5 of
            // 180000 ms seeks to 90000 ms.
            SeekBar(
                value = shown,
                enabled = player.durationMs > 0,
                onDrag = { drag.value = it },
                onDone = { v ->
                    drag.value = null
                    v?.let { player.seekTo((it * duration).toLong()) }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(14.dp),
            )
            Row(
                modifier = Modifier.padding(start = 12.dp, top = 2.dp, end = 4.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (showMeters) {
                    // Vertical drag total in pixels since the drag began; upward motion is
                    // negative, so moving more than 40 px up opens the player.
                    val swipe = remember { mutableStateOf(0f) }
                    // The thumbnail opens the player: tap, or swipe up.
                    val enter = Modifier
                        .clickable(onClick = onOpen)
                        .pointerInput(Unit) {
                            detectVerticalDragGestures(
                                onDragStart = { swipe.value = 0f },
                                onDragEnd = {
                                    if (swipe.value < -40f) {
                                        onOpen()
                                    }
                                },
                            ) { c, dy ->
                                c.consume()
                                // Consuming each change keeps parents from also handling the
                                // vertical drag.
                                swipe.value += dy
                            }
                        }
                    // The first configured meter stands in for the cover
                    // art; poster meters get a portrait thumbnail.
                    val meter = meters.firstOrNull()
                    if (meter == null) {
                        // No meter selected: the cover art, tappable
                        // and swipeable as well.
                        Cover(
                            player.coverUrl,
                            Modifier
                                .padding(end = 10.dp)
                                .size(52.dp)
                                .then(enter),
                        )
                    } else {
                        // A "poster-" prefix selects a portrait 48x64 frame; every other meter id
                        // gets a 96x48 landscape frame.
                        val poster = meter.startsWith("poster-")
                        MeterThumb(
                            modifier = Modifier
                                .padding(end = 10.dp)
                                .then(
                                    if (poster) {
                                        Modifier.width(48.dp).height(64.dp)
                                    } else {
                                        Modifier.width(96.dp).height(48.dp)
                                    },
                                )
                                .then(enter),
                        ) {
                            // The position is passed as a lambda, so MeterView can read it
                            // whenever it chooses, not only the value captured at this
                            // composition.
                            MeterView(
                                id = meter,
                                playing = player.isPlaying,
                                compact = true,
                                track = player.current,
                                position = { player.positionMs },
                            )
                        }
                    }
                }
                // Clicking the text runs onOpenSource when one is given, otherwise the same onOpen
                // as the thumbnail.
                Column(
                    modifier = Modifier.weight(1f).tvFocus()
                        .clickable(onClick = onOpenSource ?: onOpen),
                ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                player.artist?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The info level picks what Info.line returns; an empty line produces no Text row.
                player.current?.let { track ->
                    // The info line is derived from the current
                    // track's metadata.
                    val line = Info.line(track, info)
                    if (line.isNotEmpty()) {
                        Text(
                            text = line,
                            style = MaterialTheme.typography.labelSmall,
                            color = Palette.muted,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Findings, in the first one's severity color.
                    if (info >= 2) {
                        // Each finding is prefixed with "! " and joined by two spaces, e.g. "! a
                        // ! b"; the color comes from the first finding's level only.
                        Info.findings(track, 2).takeIf { it.isNotEmpty() }?.let { f ->
                            Text(
                                text = f.joinToString("  ") { "! ${it.label}" },
                                style = MaterialTheme.typography.labelSmall,
                                color = flagColor(f.first().level),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                }
                TransportButton(Icon.Previous, "Previous", player::previous, 40.dp)
                // Icon and label follow isPlaying, while toggle handles both directions.
                TransportButton(
                    if (player.isPlaying) Icon.Pause else Icon.Play,
                    if (player.isPlaying) "Pause" else "Play",
                    player::toggle,
                    40.dp,
                )
                TransportButton(Icon.Next, "Next", player::next, 40.dp)
            }
        }
    }
}

// Drag preview is only published to state while dragging.
@Composable
private fun SeekBar(
    value: Float,
    enabled: Boolean,
    onDrag: (Float) -> Unit,
    onDone: (Float?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembers the latest fraction because onDragEnd receives no position and must report where
    // the drag stopped.
    val last = remember { mutableStateOf<Float?>(null) }
    // The gestures outlive a recomposition, so they read the newest onDone, which knows the
    // current track's duration.
    val done by rememberUpdatedState(onDone)
    // Both pointerInput blocks are keyed on enabled, so they restart when it changes; when
    // disabled they install no detector and touches do nothing.
    Box(
        modifier = modifier
            .height(24.dp)
            .pointerInput(enabled) {
                // A tap skips onDrag and goes straight to done, so MiniPlayer seeks immediately
                // without a preview.
                if (enabled) {
                    // Taps and drags both jump to the touched
                    // position, and report where they ended.
                    detectTapGestures { off -> done((off.x / size.width).coerceIn(0f, 1f)) }
                }
            }
            .pointerInput(enabled) {
                if (enabled) {
                    // onDragStart publishes the touch point at once so the fill jumps before any
                    // movement; a cancel reports null, so no seek happens.
                    detectHorizontalDragGestures(
                        onDragStart = { off ->
                            val f = (off.x / size.width).coerceIn(0f, 1f)
                            onDrag(f)
                            last.value = f
                        },
                        onDragEnd = { done(last.value) },
                        onDragCancel = { done(null) },
                    ) { change, _ ->
                        val f = (change.position.x / size.width).coerceIn(0f, 1f)
                        // Clamped so dragging past either end pins the fraction at 0 or 1.
                        onDrag(f)
                        last.value = f
                    }
                }
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(3.dp)
                .background(MaterialTheme.colorScheme.outlineVariant),
        )
        // fillMaxWidth(value) draws the played part over the full-width track; 0.25 fills a
        // quarter.
        Box(
            Modifier
                .fillMaxWidth(value)
                .height(3.dp)
                .background(MaterialTheme.colorScheme.primary),
        )
    }
}

// Formats milliseconds as m:ss.
private fun clock(ms: Long): String {
    // Whole seconds, with negative values clamped to 0; 125400 ms gives 125 s, shown as "2:05".
    val tot = (ms / 1000).toInt().coerceAtLeast(0)
    return "%d:%02d".format(tot / 60, tot % 60)
}

/**
 * Levels at or below this many dBFS show as empty.
 */
private const val FLOOR_DB = -60f

/**
 * Converts amplitude to decibels, then to a fraction of the 60 dB range: v = 0.1 is -20 dB, (−20 +
 * 60) / 60 ≈ 0.667; v = 1 gives 1; non-positive input returns 0 instead of taking log10 of zero.
 */
private fun level(v: Float) =
    if (v <= 0f) 0f else ((20f * log10(v) - FLOOR_DB) / -FLOOR_DB).coerceIn(0f, 1f)

// Two-channel (L/R) LED bars driven by the MeterTap levels, with a
// slower-falling peak marker.
@Composable
fun LevelBars(playing: Boolean, modifier: Modifier = Modifier, barHeight: Dp = 18.dp) {
    // Each of the 40 segments covers 1.5 dB of the 60 dB range.
    val segs = 40
    val rmsL = remember { mutableStateOf(0f) }
    val rmsR = remember { mutableStateOf(0f) }
    val pkL = remember { mutableStateOf(0f) }
    val pkR = remember { mutableStateOf(0f) }
    LaunchedEffect(playing) {
        var prev = 0L
        while (true) {
            // Suspends until the next frame and returns its time; dt is in seconds and is 0 on the
            // first frame, so nothing decays then.
            val t = withFrameNanos { it }
            val dt = if (prev == 0L) 0f else (t - prev) / 1e9f
            prev = t
            val s = MeterTap.snapshot()
            // A snapshot counts only while playing and if it is less than 250 ms old; otherwise
            // the targets are 0 and the bars fall.
            val alive = playing && (System.nanoTime() - s.atNanos) < 250_000_000L
            val nl = if (alive) level(s.rmsL) else 0f
            val nr = if (alive) level(s.rmsR) else 0f
            val pl = if (alive) level(s.peakL) else 0f
            val pr = if (alive) level(s.peakR) else 0f
            // RMS bars fall by 1.2 of full scale per second, about 0.83 s from full to empty; max
            // lets rises take effect immediately.
            val decay = dt * 1.2f
            rmsL.value = max(nl, rmsL.value - decay)
            rmsR.value = max(nr, rmsR.value - decay)
            // Peak markers fall at half that rate, about 1.67 s from full scale to empty.
            val holdDecay = decay * 0.5f
            pkL.value = max(pl, pkL.value - holdDecay)
            pkR.value = max(pr, pkR.value - holdDecay)
            // The loop ends only after playback stops and all four values reach 0; while playing,
            // it runs until the key changes.
            if (!playing && rmsL.value <= 0f && rmsR.value <= 0f && pkL.value <= 0f && pkR.value <= 0f) return@LaunchedEffect
        }
    }
    val off = Color(0xFF1E2622)
    val muted = Color(0xFF8A9A92)
    val small = MaterialTheme.typography.labelSmall
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.padding(end = 6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text("L", style = small, color = muted)
            Text("R", style = small, color = muted)
        }
        Canvas(modifier = Modifier.weight(1f).height(barHeight)) {
            val gap = 2f
            // 39 gaps of 2 px are taken out first, and the rest is split evenly among the 40
            // segments.
            val w = (size.width - gap * (segs - 1)) / segs
            // Two rows, each half the height minus 1.5 px; the second starts rowH + 3 down,
            // leaving a 3 px gap.
            val rowH = size.height / 2f - 1.5f
            for (ch in 0..1) {
                val rms = if (ch == 0) rmsL.value else rmsR.value
                val pk = if (ch == 0) pkL.value else pkR.value
                val rowY = ch * (rowH + 3f)
                for (i in 0 until segs) {
                    // hi is the segment's top as a fraction (i = 39 gives 1.0); lo sits half a
                    // segment below it.
                    val hi = (i + 1).toFloat() / segs
                    val lo = hi - 0.5f / segs
                    // Decibel value of the segment's top: i = 19 gives hi 0.5, which is -30 dB.
                    val db = FLOOR_DB - FLOOR_DB * hi
                    val meter = meterColor(db)
                    // RMS lights every segment whose lo it reaches; the peak lights the one
                    // segment whose window from lo to hi + 0.5/segs contains it. For pk = 0.5 that
                    // is i = 19 (0.4875..0.5125), not i = 20.
                    val col = if (rms >= lo || (pk >= lo && pk < hi + 0.5f / segs)) meter else off
                    drawRect(col, topLeft = Offset(i * (w + gap), rowY), size = Size(w, rowH))
                }
            }
        }
    }
}
