/*
 * Closes the folder menu by clearing the id of its owner.
 */
package app.magnetite.ui

import androidx.compose.runtime.MutableState

private class CloseFolderMenu(
    private val menuFor: MutableState<Int?>,
) : () -> Unit {

    override fun invoke() {
        menuFor.value = null
    }
}
