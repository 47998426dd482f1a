/*
 * Renders the folder grid's two kinds of cell: album tiles with cover, optional badges, title and
 * artist, and folder tiles with a folder cover or icon plus name. FolderGridItem reads its folder
 * from items by index and walks parent links from the playing album's folder to decide whether to
 * mark the name. It sends taps, and long presses when given a handler, to the folder callbacks.
 * The folder cover comes from folderCover and is cached with remember, keyed on both lists and the
 * folder id.
 */
package app.magnetite.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.magnetite.data.Album
import app.magnetite.data.Folder

/** One album cell of [FolderGrid]: cover with badges, title and artist.
 *  [modifier] carries the cell's focus and clicks; [isCurrent] marks the playing album. */
@Composable
fun AlbumTile(album: Album, isCurrent: Boolean, info: Int, modifier: Modifier) {
    // Padding is added after the caller's modifier, so its clicks and focus also cover the padded
    // margin.
    Column(
        modifier.padding(4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Cover with the DR badge pinned to the bottom-right corner.
        Box(contentAlignment = Alignment.TopStart) {
            Cover(url = album.coverUrl, modifier = Modifier.fillMaxWidth())
            // info works as a detail level: at 1 or more the DR label shows when Info.dr returns
            // non-null, and at 2 or more the problems badge can show as well.
            Info.dr(album.dr)?.takeIf { info >= 1 }?.let { dr ->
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
            if (info >= 2) (album.problems ?: 0).takeIf { it > 0 }?.let {
                // A null problems count counts as 0, so problems = 3 shows "!" while null or 0
                // shows nothing.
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
            album.title, Modifier.padding(top = 4.dp),
            color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Text(
            album.displayArtist ?: album.artist ?: "",
            color = Palette.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Draws the folder cell for items[index], where index must be valid; albums and folders are the
 * full lists used for the playing-album walk and the cover.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LazyGridItemScope.FolderGridItem(
    index: Int,
    items: List<Folder>,
    /** Id of the playing album, or null. */
    playingAlbum: Int?,
    onFolderActions: ((Folder) -> Unit)?,
    onFolder: (Folder) -> Unit,
    albums: List<Album>,
    folders: List<Folder>
) {
    // Example: the playing album sits in folder 7, whose parent is 3, and f.id is 3. The sequence
    // yields 7 then 3 and stops, so the result is true. An unknown album id seeds null and gives
    // false.
    val f = items[index]
    // Highlight any folder containing the playing album, at any depth; the parent walk
    // is capped at 50 steps so a cyclic parent chain can't loop forever.
    val containsPlaying = playingAlbum != null &&
        generateSequence(albums.firstOrNull { it.id == playingAlbum }?.folderId) { cur ->
            if (cur == f.id) null else folders.firstOrNull { it.id == cur }?.parentId
        }.take(50).any { it == f.id }
    // A long press is only registered when onFolderActions is non-null; otherwise onLongClick is
    // null.
    Column(
        Modifier
            .tvFocus()
            .combinedClickable(onClick = { onFolder(f) },
                onLongClick = onFolderActions?.let { act -> { act(f) } })
            .padding(4.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // Cover drawn as a folder stack, or a plain folder icon when there is none.
        val cover = remember(folders, albums, f.id) {
            folderCover(folders, albums, f.id)
        }
        // A square box the full width of the cell, so the icon and the stack take the same space.
        Box(Modifier.fillMaxWidth().aspectRatio(1f),
            contentAlignment = Alignment.Center) {
            if (cover == null) FolderIcon(MaterialTheme.colorScheme.primary)
            else FolderStack(cover)
        }
        // A "♪ " prefix is added when the walk found the playing album under this folder.
        Text(
            "${if (containsPlaying) "♪ " else ""}${f.name}",
            modifier = Modifier.padding(top = 4.dp),
            maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
            color = MaterialTheme.colorScheme.primary
        )
    }
}
