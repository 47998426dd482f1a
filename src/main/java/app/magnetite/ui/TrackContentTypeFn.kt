package app.magnetite.ui

import app.magnetite.data.Track

class TrackContentTypeFn(
    private val items: List<Track>,
) : (Int) -> Any? {
    /**
     * Always returns null, so every row shares a single content type.
     */
    override fun invoke(index: Int): Any? {
        // No content type; the lookup only checks the index.
        items[index]
        return null
    }
}
