package app.magnetite.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import app.magnetite.data.Folder

/**
 * Turns a per-folder span into an index-based one for the grid; index must be within items.
 */
private class FolderGridSpan(private val span: (LazyGridItemSpanScope, Folder) -> GridItemSpan,
                             private val items: List<Folder>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
