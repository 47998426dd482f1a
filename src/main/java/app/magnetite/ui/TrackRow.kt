package app.magnetite.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.magnetite.data.Track

/**
 * One track, dense: a single row with an optional leading label, the name
 * and its rest, then the mark, DR value and duration on the right.
 * A long press runs [onLongClick] when one is given.
 */
@Composable
fun TrackRow(
    track: Track,
    playing: Boolean,
    onClick: () -> Unit,
    leading: String? = null,
    modifier: Modifier = Modifier,
    info: Int = 0,
    rest: String? = defaultRest(track),
    onLongClick: (() -> Unit)? = null,
) {
    // combinedClickable, not clickable: tap plays, long press is optional.
    Row(
        modifier.fillMaxWidth()
            .alpha(if (track.open) 1f else 0.4f) // dimmed when the track isn't open
            .tvFocus()
            .combinedClickable(enabled = track.open, onClick = onClick, onLongClick = onLongClick)
            .padding(start = 8.dp, top = 4.dp, end = 10.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leading != null) {
            // The fixed 26dp width keeps names aligned across rows that have a label,
            // right-aligned against the name; rows passed no label start the name at the edge
            // instead.
            Text(leading, Modifier.width(26.dp).padding(end = 6.dp),
                color = Palette.muted, style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.End)
        }
        // Name and rest on one inline line.
        Text(
            nameAndRest(track.title, rest, playing, if (playing) Palette.accent else Palette.text),
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis, maxLines = 1,
            inlineContent = playInline,
        )
        // Right: the mark, the DR value at info level 1 and up, then duration.
        mark(track, info)?.let { (glyph, c) ->
            Text(glyph, Modifier.padding(start = 6.dp), color = c,
                style = MaterialTheme.typography.bodyMedium)
        }
        // At info 0 the DR value is never shown; above that it still shows only when Info.dr
        // returns text for the track's value, which may be null.
        if (info >= 1) Info.dr(track.truth?.dr)?.let {
            Text(it, Modifier.padding(start = 8.dp),
                color = Palette.muted, style = MaterialTheme.typography.bodySmall)
        }
        // No duration drops the time entirely, so the row ends at the DR value or the mark.
        track.duration?.let { secs ->
            val s = secs.toInt()
            // Whole seconds as minutes and zero-padded seconds, e.g. 125.7 becomes 125 and shows
            // as "2:05"; an hour or more stays in minutes, so 3725 shows as "62:05".
            Text("%d:%02d".format(s / 60, s % 60), Modifier.padding(start = 8.dp),
                color = Palette.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Default TrackRow `rest`: artist · album · "from" sharer, or null when all are missing. */
fun defaultRest(track: Track): String? =
    listOfNotNull(track.artist, track.album, track.sharedBy?.let { "from $it" })
        .joinToString(" · ").takeIf { it.isNotEmpty() }
