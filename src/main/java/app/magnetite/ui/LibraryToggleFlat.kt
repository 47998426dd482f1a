/*
 * Wraps the given app's toggleFlat member as a bound callable reference.
 */
package app.magnetite.ui

import app.magnetite.MagnetiteApp

private fun LibraryToggleFlat(app: MagnetiteApp) = app::toggleFlat
