/*
 * Wraps the given app's cycleInfo member as a bound callable reference.
 */
package app.magnetite.ui

import app.magnetite.MagnetiteApp

private fun LibraryCycleInfo(app: MagnetiteApp) = app::cycleInfo
