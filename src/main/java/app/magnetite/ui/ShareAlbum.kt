/*
 * Passes "albums", the album target's id and the on flag to api.share; other targets throw
 * ClassCastException.
 */
package app.magnetite.ui

import app.magnetite.data.Api

internal suspend fun shareAlbum(api: Api, target: Target, on: Boolean) {
    api.share("albums", (target as Target.OfAlbum).album.id, on)
}
