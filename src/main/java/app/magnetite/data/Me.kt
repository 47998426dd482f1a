/*
 * Holds meter names and UI settings; absent fields decode to these defaults, meters becoming just
 * "vu-wide".
 */
package app.magnetite.data

import kotlinx.serialization.Serializable

@Serializable
data class Me(
    val meters: List<String> = listOf("vu-wide"),
    val ui: UiSettings = UiSettings(),
)
