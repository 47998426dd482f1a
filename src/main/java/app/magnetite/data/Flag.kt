package app.magnetite.data

import kotlinx.serialization.Serializable

/** A flag with a code, level and label, plus an optional detail text. */
@Serializable
data class Flag(
    val code: String,
    val level: String,
    val label: String,
    val detail: String = "",
)
