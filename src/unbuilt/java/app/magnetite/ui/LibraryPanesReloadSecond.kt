/*
 * Passes the app and both snapshot lists straight to reloadAll.
 */
package app.magnetite.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import app.magnetite.MagnetiteApp
import app.magnetite.data.Album
import app.magnetite.data.Folder

/**
 * Must be called from a coroutine, since reloadAll suspends.
 */
private suspend fun LibraryPanesReloadSecond(app: MagnetiteApp, folders: SnapshotStateList<Folder>, albums: SnapshotStateList<Album>) =
    reloadAll(app, folders, albums)
