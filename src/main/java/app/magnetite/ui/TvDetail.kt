package app.magnetite.ui

/** Detail screens the TV UI can open. */
sealed interface TvDetail {
    /**
     * Each case carries only the id that screen loads. Search and Truth need no argument.
     */
    data class Album(val id: Int) : TvDetail
    data class Playlist(val id: Int) : TvDetail
    data class Edit(val id: Int) : TvDetail
    data object Search : TvDetail
    data object Truth : TvDetail
}
