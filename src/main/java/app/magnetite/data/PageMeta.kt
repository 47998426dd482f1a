package app.magnetite.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where a page stands among all pages. */
@Serializable
data class PageMeta(
    @SerialName("current_page") val currentPage: Int,
    @SerialName("last_page") val lastPage: Int,
)
