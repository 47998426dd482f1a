/*
 * Passes an album target's id to api.analyse; any other target throws ClassCastException.
 */
package app.magnetite.ui

import app.magnetite.data.Api

internal suspend fun analyseAlbum(api: Api, target: Target) {
    api.analyse(albumId = (target as Target.OfAlbum).album.id)
}
