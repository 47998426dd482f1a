package app.magnetite.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.magnetite.data.Album

/** One album cell of [FolderGrid]: cover with badges, title and artist.
 *  The cell whose id equals [returnTo] is bound to [returnFocus]. */
class FolderGridItem(
    private val items: List<Album>,
    private val returnTo: Int?,
    private val returnFocus: FocusRequester,
    private val onActions: ((Album) -> Unit)?,
    private val onAlbum: (Int) -> Unit,
    private val playingAlbum: Int?,
    private val info: Int,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val alb = items[i]
        // A null playingAlbum matches no album, so no title is highlighted.
        val selected = alb.id == playingAlbum
        // Cells whose id matches returnTo get returnFocus attached, so focus can be moved back
        // onto them. A null returnTo binds no cell.
        val focusMod = if (returnTo != null && alb.id == returnTo) {
            Modifier.focusRequester(returnFocus)
        } else {
            Modifier
        }
        // There is no long-press handler when onActions is null. Keying remember on the function
        // and the album reuses the handler across recompositions until either changes.
        val long: (() -> Unit)? = onActions?.let { fn -> remember(fn, alb) { FolderGridAlbumClick(fn, alb) } }
        val on: () -> Unit = remember(onAlbum, alb) { FolderGridAlbumIdClick(onAlbum, alb) }
        Column(
            Modifier
                .then(focusMod)
                .tvFocus()
                .combinedClickable(onClick = on, onLongClick = long)
                .padding(4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Cover with the DR badge pinned to the bottom-right corner.
            Box(contentAlignment = Alignment.TopStart) {
                Cover(url = alb.coverUrl, modifier = Modifier.fillMaxWidth())
                // The DR badge needs info of 1 or more and non-null text from Info.dr.
                Info.dr(alb.dr)?.takeIf { info >= 1 }?.let { dr ->
                    Text(
                        dr,
                        Modifier
                            .align(Alignment.BottomEnd)
                            .padding(4.dp)
                            .background(Palette.bg.copy(alpha = .8f))
                            .padding(horizontal = 4.dp),
                        color = Palette.muted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // A "!" badge for albums with problems.
                if (info >= 2) (alb.problems ?: 0).takeIf { it > 0 }?.let {
                    // The problem badge needs info of 2 or more and a positive count. A null
                    // problems value counts as zero.
                    Text(
                        "!", Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.dp)
                            .background(Palette.bg.copy(alpha = .8f))
                            .padding(horizontal = 5.dp),
                        color = Palette.red,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            Text(
                alb.title, Modifier.padding(top = 4.dp),
                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Falls back from displayArtist to artist, then to an empty string, so a blank line
            // still renders.
            Text(
                alb.displayArtist ?: alb.artist ?: "",
                color = Palette.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
