/*
 * Signs out by delegating to api.signOut without changing any Compose state.
 */
package app.magnetite

internal suspend fun MagnetiteApp.signOut() {
    api.signOut()
}
