/*
 * Closed set of cases: three hold an Int id, two carry no data.
 */
package app.magnetite

sealed interface Detail {
    data class Album(val id: Int) : Detail
    data class Playlist(val id: Int) : Detail
    data class Edit(val id: Int) : Detail
    data object Search : Detail
    data object Truth : Detail
}
