/*
 * Serializable UI options; fields missing from decoded input fall back to info 2, tint and flat
 * false.
 */
package app.magnetite.data

import kotlinx.serialization.Serializable

@Serializable
data class UiSettings(
    val info: Int = 2,
    val tint: Boolean = false,
    val flat: Boolean = false,
)
