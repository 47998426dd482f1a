package app.magnetite.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.magnetite.data.Album
import app.magnetite.data.Track
import app.magnetite.player.PlayerController

/**
 * One track, dense: a single row with an optional leading label, the name
 * and its rest, then the mark, DR value and duration on the right.
 * A long press runs [onLongClick] when one is given.
 */
@OptIn(ExperimentalFoundationApi::class)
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
        track.mark(info)?.let { (glyph, c) ->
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

/**
 * Row [index] of [album]'s tracklist: the track number leads, the artist shows only where it
 * differs from the album's, and a tap plays the album from this track. [focus] goes on the first
 * row, [onFocused] hears when this row takes focus, and [selected] marks the keyboard cursor.
 */
@Composable
fun TrackRow(
    index: Int,
    track: Track,
    album: Album,
    player: PlayerController,
    focus: FocusRequester? = null,
    albumId: Int,
    info: Int,
    onOptions: () -> Unit,
    onFocused: (() -> Unit)? = null,
    selected: Boolean = false,
) {
    // displayArtist wins over artist, so a track matching it shows no artist.
    val artist = track.artist?.takeIf { it != (album.displayArtist ?: album.artist) }
    var modifier = if (index == 0 && focus != null) Modifier.focusRequester(focus) else Modifier
    if (selected) modifier = modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f))
    if (onFocused != null) modifier = modifier.onFocusChanged { if (it.isFocused) onFocused() }
    TrackRow(
        track, player.currentId == track.id.toString(), PlayAlbumTrackAction(player, album, track, albumId),
        // A missing number becomes an empty label rather than the text "null".
        (track.number ?: "").toString(), modifier, info, artist,
        // Only a track that reports its sharing state gets the options.
        if (track.shared != null) onOptions else null,
    )
}

/** Default TrackRow `rest`: artist · album · "from" sharer, or null when all are missing. */
fun defaultRest(track: Track): String? =
    listOfNotNull(track.artist, track.album, track.sharedBy?.let { "from $it" })
        .joinToString(" · ").takeIf { it.isNotEmpty() }
