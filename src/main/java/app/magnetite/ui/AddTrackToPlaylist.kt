/*
 * Adds the target track to a playlist through Api.addToPlaylist, using the summary's id and a
 * named trackId.
 */
package app.magnetite.ui

import app.magnetite.data.Api
import app.magnetite.data.PlaylistSummary

internal suspend fun addTrackToPlaylist(api: Api, summary: PlaylistSummary, target: Target.OfTrack) {
    api.addToPlaylist(summary.id, trackId = target.track.id)
}
