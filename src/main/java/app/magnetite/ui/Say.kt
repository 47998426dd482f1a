/*
 * Turns an optional track into display strings, each empty when the track or its field is missing,
 * and groups them into meta columns.
 */
package app.magnetite.ui

import app.magnetite.data.Track

/** Tag text a poster draws. */
class Say(t: Track?) {
    val name: String
    val title: String
    val album: String
    val year: String
    val no: String
    val dur: String
    val fmt: String
    val dr: String

    init {
        name = t?.artist?.takeIf { it.isNotEmpty() } ?: t?.title?.takeIf { it.isNotEmpty() } ?: "magnetite"
        // The title is blanked when the artist is missing, since name then already holds the
        // title.
        title = if (t?.artist.isNullOrEmpty()) "" else t?.title.orEmpty()
        album = t?.album.orEmpty()
        year = t?.year?.toString().orEmpty()
        // Track 7 becomes 07.
        no = t?.number?.toString()?.padStart(2, '0').orEmpty()
        val d = t?.duration?.takeIf { it > 0 }
        // Whole seconds become m:ss, so 185 becomes 3:05. Zero or negative durations give an empty
        // string.
        dur = d?.let { "${(it / 60).toInt()}:${((it % 60).toInt()).toString().padStart(2, '0')}" }.orEmpty()
        fmt = t?.let { Info.formatText(it) }.orEmpty()
        dr = Info.dr(t?.truth?.dr).orEmpty()
    }

    /** Meta columns: year with number and duration, album, format with DR; empty entries dropped. */
    fun meta(): List<List<String>> =
        listOf(
            listOf(year, listOf(no, dur).filter { it.isNotEmpty() }.joinToString(" · ")),
            listOf(album),
            listOf(fmt, dr),
        ).map { it.filter { s -> s.isNotEmpty() } }
}
