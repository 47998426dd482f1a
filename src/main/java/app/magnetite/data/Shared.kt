package app.magnetite.data

import kotlinx.serialization.Serializable

/** What other users share with this one. */
@Serializable
data class Shared(
    val albums: List<Album> = emptyList(),
    val tracks: List<Track> = emptyList(),
    val playlists: List<PlaylistSummary> = emptyList(),
)
