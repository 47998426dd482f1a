/*
 * Passes a track target's id to api.deleteTrack; any other target throws ClassCastException.
 */
package app.magnetite.ui

import app.magnetite.data.Api

internal suspend fun deleteTrack(api: Api, target: Target) {
    api.deleteTrack((target as Target.OfTrack).track.id)
}
