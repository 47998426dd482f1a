package app.magnetite.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A folder node with an optional parent and the number of albums it holds. */
@Serializable
data class Folder(
    val id: Int,
    @SerialName("parent_id") val parentId: Int? = null,
    val name: String,
    @SerialName("album_count") val albumCount: Int = 0,
)
