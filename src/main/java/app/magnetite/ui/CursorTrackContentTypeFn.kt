package app.magnetite.ui

import app.magnetite.data.Track

class CursorTrackContentTypeFn(
    private val items: List<Track>,
) : (Int) -> Any? {
    /**
     * Always null, so all cursor rows share one content type.
     */
    override fun invoke(index: Int): Any? {
        // No content type; the lookup only checks the index.
        items[index]
        return null
    }
}
