/*
 * Passes a track target's id to api.analyse; any other target throws ClassCastException.
 */
package app.magnetite.ui

import app.magnetite.data.Api

internal suspend fun analyseTrack(api: Api, target: Target) {
    api.analyse(trackId = (target as Target.OfTrack).track.id)
}
