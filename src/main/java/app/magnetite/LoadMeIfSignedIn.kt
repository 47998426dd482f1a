/*
 * Calls loadMe only while the signedIn flag currently holds true.
 */
package app.magnetite

import androidx.compose.runtime.MutableState

internal suspend fun MagnetiteApp.loadMeIfSignedIn(signedIn: MutableState<Boolean>) {
    if (signedIn.value) loadMe()
}
