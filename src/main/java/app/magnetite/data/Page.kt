package app.magnetite.data

import kotlinx.serialization.Serializable

/** A page of items plus the paging meta. */
@Serializable
data class Page<T>(val data: List<T>, val meta: PageMeta)
