package app.magnetite.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One playlist with its tracks; [mine] is false for one shared by another user. */
@Serializable
data class Playlist(
    val id: Int,
    val name: String,
    val tracks: List<Track> = emptyList(),
    val mine: Boolean = false,
    @SerialName("track_count") val trackCount: Int = 0,
    val shared: Boolean = false,
    @SerialName("shared_by") val sharedBy: String? = null,
)
