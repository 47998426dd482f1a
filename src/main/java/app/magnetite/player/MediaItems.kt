/*
 * Converts a Track into a playable, non-browsable Media3 MediaItem, keyed by the track id's string
 * form, streaming from its URL and carrying title, artist, album and optional artwork.
 */
package app.magnetite.player

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import app.magnetite.data.Track

/**
 * A null streamUrl makes the !! throw NullPointerException, so callers must pass only tracks that
 * have a stream URL; a null coverUrl just yields a null artwork URI.
 */
fun Track.toMediaItem(): MediaItem {
    return MediaItem.Builder()
        .setMediaId(id.toString())
        .setUri(streamUrl!!)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setAlbumTitle(album)
                .setArtworkUri(coverUrl?.let { Uri.parse(it) })
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .build()
        )
        .build()
}
