/*
 * Adds the target album to a playlist through Api.addToPlaylist, using the summary's id and a
 * named albumId.
 */
package app.magnetite.ui

import app.magnetite.data.Api
import app.magnetite.data.PlaylistSummary

internal suspend fun addAlbumToPlaylist(api: Api, summary: PlaylistSummary, target: Target.OfAlbum) {
    api.addToPlaylist(summary.id, albumId = target.album.id)
}
