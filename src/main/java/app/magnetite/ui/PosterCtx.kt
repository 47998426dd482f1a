package app.magnetite.ui

import app.magnetite.data.Track

/** The player state a poster draws from, kept on one object and updated by the caller. */
class PosterCtx {
    /**
     * Must be assigned before a poster draws; reading it earlier throws.
     */
    lateinit var g: Cv
    /** View size. */
    var w = 0f
    var h = 0f
    /** Band levels, starting at -120 each. */
    var bands = FloatArray(BANDS) { -120f }
    /** Left and right sample windows for the goniometer. */
    val gonioL = FloatArray(1024)
    val gonioR = FloatArray(1024)
    var track: Track? = null
    var sync = false
    var progress = 0f
    /**
     * Replaced whole rather than mutated, so each frame swaps in a fresh value.
     */
    var lv = Lv(0f, 0f, 0f, 0f, false)
    /** Time since the last frame. */
    var dt = 0f
}
