/*
 * Two serializable album and track flags, each false when omitted from decoded input.
 */
package app.magnetite.data

import kotlinx.serialization.Serializable

@Serializable
data class More(
    val albums: Boolean = false,
    val tracks: Boolean = false,
)
