package app.magnetite.data

import kotlinx.serialization.Serializable

/**
 * Every field is defaulted, so an empty object decodes to page 1 with no results and hasMore
 * false.
 */
@Serializable
data class SearchResult(
    val albums: List<Album> = emptyList(),
    val tracks: List<Track> = emptyList(),
    val page: Int = 1,
    val more: More = More(),
) {
    /** True if either albums or tracks have more results. */
    val hasMore: Boolean get() = more.albums || more.tracks
}
