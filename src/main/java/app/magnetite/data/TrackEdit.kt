/*
 * Serializable track metadata; missing keys decode as empty title and null artist and number, and
 * the number uses the key track_number.
 */
package app.magnetite.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TrackEdit(
    val title: String = "",
    val artist: String? = null,
    @SerialName("track_number") val trackNumber: Int? = null,
)
