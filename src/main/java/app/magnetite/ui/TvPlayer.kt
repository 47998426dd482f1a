/*
 * Draws a full-width now-playing strip for TV from one PlayerController. It has a title block, a
 * seekable progress bar, an optional meter thumbnail and previous, play/pause and next buttons. A
 * polling effect pulls the player's position every half second while playing, and each refresh
 * recomposes the elapsed clock and the bar fill. Compact mode lowers the strip from 104 dp to 84
 * dp and hides the info line and the meter.
 */
package app.magnetite.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.magnetite.player.PlayerController
import kotlinx.coroutines.delay

@Composable
fun TvPlayerStrip(
    player: PlayerController,
    info: Int,
    meters: List<String>,
    onOpen: () -> Unit,
    compact: Boolean = false,
    titleFocus: FocusRequester? = null,
    onOpenSource: (() -> Unit)? = null,
) {
    // With no title the composable returns before drawing anything, so no polling effect starts
    // either.
    val title = player.title ?: return
    // Keyed on isPlaying, so each play or pause change cancels the old effect and starts a new
    // one. It refreshes once at once, so a pause still shows the final position, then loops every
    // 500 ms only while playing.
    LaunchedEffect(player.isPlaying) {
        player.refreshPosition()
        while (player.isPlaying) {
            delay(500)
            player.refreshPosition()
        }
    }
    Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceVariant) {
        Row(
            Modifier.fillMaxWidth().height(if (compact) 84.dp else 104.dp).padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.SpaceBetween) {
                // The title block opens onOpenSource when it is given and falls back to onOpen
                // otherwise. The caller's titleFocus, if any, can move focus straight here.
                Column(
                    Modifier.fillMaxWidth()
                        .then(if (titleFocus != null) Modifier.focusRequester(titleFocus) else Modifier)
                        .tvFocus()
                        .clickable(onClick = onOpenSource ?: onOpen)
                        .padding(horizontal = 6.dp),
                ) {
                    Text(
                        title,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    player.artist?.let {
                        Text(
                            it,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The info line is shown only outside compact mode and only when Info.line
                    // gives a non-empty string for the current track.
                    player.current?.let { t ->
                        val line = Info.line(t, info)
                        if (!compact && line.isNotEmpty()) {
                            Text(
                                line,
                                style = MaterialTheme.typography.labelSmall,
                                color = Palette.muted,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                // Clamping to 1 keeps the fill ratio finite when the duration is 0. For example, a
                // position of 30 000 ms over a total of 1 gives 30 000, which the later coerceIn
                // caps at a full bar. The same total is the cap for forward seeks.
                val total = player.durationMs.coerceAtLeast(1)
                // Held across recompositions. It thickens the track from 3 dp to 8 dp so the
                // focused scrubber stands out.
                var scrubFocused by remember { mutableStateOf(false) }
                Row(
                    Modifier.padding(horizontal = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(clock(player.positionMs), style = MaterialTheme.typography.labelSmall)
                    Box(
                        Modifier.weight(1f).height(28.dp).padding(horizontal = 8.dp)
                            .onFocusChanged { scrubFocused = it.isFocused }
                            .focusable()
                            // D-pad left/right seeks by ten seconds
                            .onKeyEvent {
                                // Only key-down is handled. Key-up and other keys return false so
                                // they can still move focus. For example, at 4 000 ms a left press
                                // seeks to 0, not to -6 000.
                                if (it.type != KeyEventType.KeyDown) return@onKeyEvent false
                                when (it.key) {
                                    Key.DirectionLeft -> { player.seekTo((player.positionMs - 10_000).coerceAtLeast(0)); true }
                                    // Going forward is clamped to a known duration, so a press near
                                    // the end lands on the end; an unknown one does not clamp.
                                    Key.DirectionRight -> { player.seekTo((player.positionMs + 10_000)
                                        .let { if (player.durationMs > 0) it.coerceAtMost(total) else it }); true }
                                    else -> false
                                }
                            },
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        val h = if (scrubFocused) 8.dp else 3.dp
                        Box(Modifier.fillMaxWidth().height(h).background(MaterialTheme.colorScheme.outlineVariant))
                        // The fill width is the position fraction. For example, 45 000 of 180 000
                        // ms fills 0.25 of the track, and coerceIn keeps any overshoot or negative
                        // value inside the bar.
                        Box(Modifier.fillMaxWidth((player.positionMs.toFloat() / total).coerceIn(0f, 1f)).height(h).background(MaterialTheme.colorScheme.primary))
                    }
                    Text(clock(player.durationMs), style = MaterialTheme.typography.labelSmall)
                }
            }
            if (!compact && meters.isNotEmpty()) {
                // Only the first meter entry is shown. An id starting with "poster-" gets a narrow
                // 66 dp tile, and any other gets 200 dp. Both open onOpen.
                val isPoster = meters.first().startsWith("poster-")
                MeterThumb(
                    if (isPoster) Modifier.width(66.dp).fillMaxHeight().clickable(onClick = onOpen)
                    else Modifier.width(200.dp).fillMaxHeight().clickable(onClick = onOpen),
                ) {
                    // Position is passed as a lambda rather than a value, so the view can read the
                    // latest position when it needs it.
                    MeterView(meters.first(), player.isPlaying, compact = true, track = player.current) { player.positionMs }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                val btn = 52.dp
                TransportButton(Icon.Previous, "Previous", { player.previous() }, btn)
                // The icon and the label both swap on isPlaying, and toggle serves both actions.
                TransportButton(if (player.isPlaying) Icon.Pause else Icon.Play, if (player.isPlaying) "Pause" else "Play", { player.toggle() }, btn)
                TransportButton(Icon.Next, "Next", { player.next() }, btn)
            }
        }
    }
}

/**
 * Formats milliseconds as minutes and zero-padded seconds, dropping partial seconds. For example,
 * 125 900 ms becomes 125 s, shown as "2:05". Negative input shows "0:00". Hours are not split out,
 * so 3 700 000 ms reads "61:40".
 */
private fun clock(ms: Long): String {
    val s = (ms / 1000).toInt().coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}
