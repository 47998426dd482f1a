/*
 * Forwards a suspending reload of the folder and album snapshot lists to reloadAll.
 */
package app.magnetite.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import app.magnetite.MagnetiteApp
import app.magnetite.data.Album
import app.magnetite.data.Folder

/**
 * Result type and value are whatever reloadAll yields.
 */
private suspend fun LibraryPanesReloadFirst(app: MagnetiteApp, folders: SnapshotStateList<Folder>, albums: SnapshotStateList<Album>) =
    reloadAll(app, folders, albums)
