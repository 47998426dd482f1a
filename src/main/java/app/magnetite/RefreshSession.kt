/*
 * Copies the session's signed-in status into Compose state and resets dependent UI after sign-out.
 */
package app.magnetite

import androidx.compose.runtime.MutableState

internal suspend fun MagnetiteApp.refreshSession(
    signedIn: MutableState<Boolean>,
    detail: MutableState<Detail?>,
    showNowPlaying: MutableState<Boolean>,
) {
    signedIn.value = session.signedIn
    // When signed out, close any open detail and hide now-playing.
    if (!signedIn.value) {
        detail.value = null
        showNowPlaying.value = false
    }
}
