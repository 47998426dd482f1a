/*
 * Passes "tracks", the track target's id and the on flag to api.share; other targets throw
 * ClassCastException.
 */
package app.magnetite.ui

import app.magnetite.data.Api

internal suspend fun shareTrack(api: Api, target: Target, on: Boolean) {
    api.share("tracks", (target as Target.OfTrack).track.id, on)
}
