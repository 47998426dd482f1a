/*
 * Wraps the load call for album id as a suspending no-argument function; load gets both states to
 * fill.
 */
package app.magnetite.ui

import androidx.compose.runtime.MutableState
import app.magnetite.data.Album
import app.magnetite.data.Api

class AlbumLoadAction(
    private val api: Api,
    private val id: Int,
    private val albumState: MutableState<Album?>,
    private val errorState: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        load(api, id, albumState, errorState)
    }
}
