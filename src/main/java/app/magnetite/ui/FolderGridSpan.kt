package app.magnetite.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import app.magnetite.data.Album
import app.magnetite.data.Folder

/** A grid item's span; a forwarder over [items] (see [FolderGridKey]). */
class FolderGridSpan(
    private val span: LazyGridItemSpanScope.(Album) -> GridItemSpan,
    private val items: List<Album>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Runs span with scope as its receiver, so it can read the grid's line spans. index must be a
     * valid index into items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span.invoke(scope, items[index])
}

/**
 * Turns a per-folder span into an index-based one for the grid; index must be within items.
 */
private class FolderGridFolderSpan(private val span: (LazyGridItemSpanScope, Folder) -> GridItemSpan,
                                   private val items: List<Folder>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
