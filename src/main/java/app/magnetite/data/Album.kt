package app.magnetite.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An album; lists carry no tracks, a single album does. */
@Serializable
data class Album(
    val id: Int,
    val title: String,
    val artist: String? = null,
    @SerialName("display_artist") val displayArtist: String? = null,
    val year: Int? = null,
    @SerialName("release_date") val releaseDate: String? = null,
    val label: String? = null,
    @SerialName("cover_url") val coverUrl: String? = null,
    @SerialName("folder_id") val folderId: Int? = null,
    val tracks: List<Track> = emptyList(),
    val dr: Int? = null,
    val problems: Int? = null,
    val shared: Boolean? = null,
    @SerialName("shared_by") val sharedBy: String? = null,
)
