/*
 * Three tabs, each with a display label identical to its name.
 */
package app.magnetite

enum class Tab(val label: String) { Library("Library"), Shared("Shared"), Playlists("Playlists") }
