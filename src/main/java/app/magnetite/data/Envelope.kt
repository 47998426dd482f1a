package app.magnetite.data

import kotlinx.serialization.Serializable

/** Wraps a payload as `{ "data": ... }`. */
@Serializable
data class Envelope<T>(val data: T)
