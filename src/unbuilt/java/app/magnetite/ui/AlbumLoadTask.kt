/*
 * Works like AlbumLoadAction but takes a CoroutineScope argument, which it ignores, so it fits
 * suspend (CoroutineScope) -> Unit; it just calls load.
 */
package app.magnetite.ui

import androidx.compose.runtime.MutableState
import app.magnetite.data.Album
import app.magnetite.data.Api
import kotlinx.coroutines.CoroutineScope

class AlbumLoadTask(
    private val api: Api,
    private val id: Int,
    private val albumState: MutableState<Album?>,
    private val errorState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        load(api, id, albumState, errorState)
    }
}
