/*
 * Holds one track record that kotlinx.serialization builds from or writes to JSON, with snake_case
 * keys mapped to the camelCase properties.
 */
package app.magnetite.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and title lack defaults, so decoding fails when either key is absent; any other missing
 * key becomes null, except open, which becomes true.
 */
@Serializable
data class Track(
    val id: Int,
    val title: String,
    val artist: String? = null,
    val album: String? = null,
    @SerialName("album_id") val albumId: Int? = null,
    val year: Int? = null,
    val number: Int? = null,
    val disc: Int? = null,
    val duration: Double? = null,
    val codec: String? = null,
    @SerialName("cover_url") val coverUrl: String? = null,
    val open: Boolean = true,
    @SerialName("stream_url") val streamUrl: String? = null,
    @SerialName("shared_by") val sharedBy: String? = null,
    val truth: Truth? = null,
    val edit: TrackEdit? = null,
    val shared: Boolean? = null,
)
