package app.magnetite.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object Looking {
    /** Current look, held in snapshot state so readers recompose when it changes. */
    var current by mutableStateOf(looks[0])

    /** Look with the given id, or the first look if none matches. */
    fun byId(id: String?) = looks.firstOrNull { it.id == id } ?: looks[0]
}
