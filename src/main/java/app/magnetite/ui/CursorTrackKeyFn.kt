/*
 * Builds each item key by calling key with the index and its track.
 */
package app.magnetite.ui

import app.magnetite.data.Track

class CursorTrackKeyFn(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
