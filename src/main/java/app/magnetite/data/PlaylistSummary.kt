/*
 * A playlist summary as serialized data, with track_count and shared_by mapped from snake_case
 * keys.
 */
package app.magnetite.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to 0, false or null.
 */
@Serializable
data class PlaylistSummary(
    val id: Int,
    val name: String,
    @SerialName("track_count") val trackCount: Int = 0,
    val shared: Boolean = false,
    @SerialName("shared_by") val sharedBy: String? = null,
)
