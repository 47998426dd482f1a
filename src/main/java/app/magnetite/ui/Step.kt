package app.magnetite.ui

/** Pages of a stepped menu. */
sealed interface Step {
    data object Menu : Step
    data object Playlists : Step
    data object Move : Step
    data object ConfirmDelete : Step
    /**
     * A page that shows only the given text.
     */
    data class Note(val text: String) : Step
}
