/*
 * Defines three tabs, each carrying a label string identical to its constant name.
 */
package app.magnetite.ui

enum class TvTab(val label: String) { Library("Library"), Shared("Shared"), Playlists("Playlists") }
