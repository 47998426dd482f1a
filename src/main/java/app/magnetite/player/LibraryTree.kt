/*
 * Builds a browsable tree of Media3 items from Api calls, identifying nodes either by the fixed
 * ids below or by "folder:", "album:" and "playlist:" plus a numeric id. Every list of tracks that
 * children serves passes through trackItems, which records each track and its sibling ids in two
 * concurrent maps. resolve reads only those maps, so it can expand a track only after children has
 * served it.
 */
package app.magnetite.player

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import app.magnetite.data.Album
import app.magnetite.data.Api
import app.magnetite.data.PlaylistSummary
import app.magnetite.data.Track
import java.util.concurrent.ConcurrentHashMap

/**
 * The browsable media tree built from the REST API. Tracks served as
 * children are cached together with their sibling list, so that [resolve]
 * can expand a single tapped track into its whole list.
 */
class LibraryTree(private val api: Api) {

    /**
     * Keyed by track id as a string. siblings maps each id to the ids of the list it was last
     * served in, so a later list containing the same track replaces the earlier one.
     */
    private val tracks = ConcurrentHashMap<String, Track>()
    private val siblings = ConcurrentHashMap<String, List<String>>()

    fun root(): MediaItem = browsable(ROOT, "Magnetite")

    /**
     * A "folder:" id with a non-numeric suffix becomes null and lists the top level. Album and
     * playlist ids must have a numeric suffix, because toInt throws otherwise.
     */
    suspend fun children(parentId: String): List<MediaItem> = when {
        parentId == ROOT -> listOf(
            browsable(LIBRARY, "Library"),
            browsable(PLAYLISTS, "Playlists"),
            browsable(SHARED, "Shared"),
        )
        parentId == LIBRARY -> folderContents(null)
        parentId.startsWith("folder:") ->
            folderContents(parentId.substringAfter(':').toIntOrNull())
        parentId.startsWith("album:") ->
            trackItems(api.album(parentId.substringAfter(':').toInt()).tracks)
        parentId == PLAYLISTS -> api.playlists().map { playlistItem(it) }
        parentId.startsWith("playlist:") ->
            trackItems(api.playlist(parentId.substringAfter(':').toInt()).tracks)
        // Shared lists its albums, then its playlists, then its openable tracks.
        parentId == SHARED -> api.shared().let { s ->
            s.albums.map { albumItem(it) } + s.playlists.map { playlistItem(it) } + trackItems(s.tracks)
        }
        else -> emptyList()
    }

    /**
     * Expand a single tapped track into its cached sibling list, starting at
     * the tapped one. Otherwise items without a local configuration are
     * replaced by their cached track, if any.
     */
    fun resolve(items: List<MediaItem>, startIndex: Int): Pair<List<MediaItem>, Int> {
        // An empty request is returned unchanged.
        val tapped = items.firstOrNull() ?: return items to startIndex
        if (items.size == 1) {
            // For example, if album tracks 7, 8 and 9 were served and "8" is tapped, pool is 7, 8,
            // 9 and the index is 1.
            val pool = siblings[tapped.mediaId]
                ?.mapNotNull { tracks[it] }
                .orEmpty()
            val index = pool.indexOfFirst { it.id.toString() == tapped.mediaId }
            // Index is -1 if the tapped id was never served, so a single item falls through to the
            // per-item path below.
            if (index >= 0) {
                return pool.map { t -> t.toMediaItem() } to index
            }
        }
        // Items that already have a local configuration (a playable URI) are kept. Other items are
        // rebuilt from the cached track when one exists and otherwise pass through.
        return items.map {
            if (it.localConfiguration != null) it
            else tracks[it.mediaId]?.let { t -> t.toMediaItem() } ?: it
        } to startIndex
    }

    /**
     * Each call fetches every folder and every album page, then keeps those whose parent is
     * folderId (null for the top level).
     */
    private suspend fun folderContents(folderId: Int?): List<MediaItem> {
        val folders = api.folders()
            .filter { it.parentId == folderId }
            .map { browsable("folder:${it.id}", it.name) }
        val albums = allAlbums()
            .filter { it.folderId == folderId }
            .map { albumItem(it) }
        return folders + albums
    }

    private suspend fun allAlbums(): List<Album> {
        val out = mutableListOf<Album>()
        var page = 1
        // The loop always fetches page 1, then follows currentPage + 1; with lastPage 3 it fetches
        // pages 1, 2 and 3.
        do {
            val p = api.albums(page)
            out += p.data
            page = p.meta.currentPage + 1
        } while (page <= p.meta.lastPage)
        return out
    }

    private fun trackItems(list: List<Track>): List<MediaItem> {
        // Only open tracks with a stream URL are listed, so the sibling ids match the items served
        // and resolve's index lines up.
        val openable = list.filter { it.open && it.streamUrl != null }
        val ids = openable.map { it.id.toString() }
        for (t in openable) {
            tracks[t.id.toString()] = t
            siblings[t.id.toString()] = ids
        }
        return openable.map { it.toMediaItem() }
    }

    private fun albumItem(a: Album) =
        MediaItem.Builder()
            .setMediaId("album:${a.id}")
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(a.title)
                    .setArtist(a.artist)
                    .setArtworkUri(a.coverUrl?.let { Uri.parse(it) })
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_ALBUM)
                    .build()
            )
            .build()

    private fun playlistItem(p: PlaylistSummary) =
        MediaItem.Builder()
            .setMediaId("playlist:${p.id}")
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(p.name)
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_PLAYLIST)
                    .build()
            )
            .build()

    /**
     * Used for the root and folder nodes, which are browsable but not playable.
     */
    private fun browsable(id: String, title: String) =
        MediaItem.Builder()
            .setMediaId(id)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                    .build()
            )
            .build()

    /**
     * Fixed node ids; all other nodes use a prefix and a numeric id.
     */
    companion object {
        const val ROOT = "root"
        const val LIBRARY = "library"
        const val PLAYLISTS = "playlists"
        const val SHARED = "shared"
    }
}
