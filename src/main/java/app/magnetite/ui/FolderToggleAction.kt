/*
 * Flips a folder between expanded and collapsed in the shared list, then passes its id to the
 * optional callback.
 */
package app.magnetite.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import app.magnetite.data.Folder

private class FolderToggleAction(
    private val isOpen: Boolean,
    private val expanded: SnapshotStateList<Int>,
    private val folder: Folder,
    private val onFolder: ((Int) -> Unit)?,
) : () -> Unit {

    override fun invoke() {
        // isOpen is fixed when the instance is built, so a stale value would repeat the same add
        // or remove.
        if (isOpen) {
            expanded.remove(folder.id)
        } else {
            expanded.add(folder.id)
        }
        onFolder?.invoke(folder.id)
    }
}
