/*
 * Draws a terminal-style screen on a 40-column character grid: an 18-row block of random glyphs
 * that reshuffle faster where the spectrum is loud, a progress bar, and, when begin allows text,
 * track details, level meters, a scrolling title banner and a blinking prompt. Each draw updates
 * meter, advances clk, mutates grid in place through the shared seeded generator, and places every
 * string through put, which turns row and column into pixels.
 */
package app.magnetite.ui

import java.text.Normalizer
import kotlin.math.floor
import kotlin.math.roundToInt

/** A 40×18 grid of random glyphs that flicker with the spectrum, framed by a terminal-style
 *  menu: track details, level meters, an inverted title banner and a progress bar. */
class Prompt : Poster() {
    private var clk = 0f
    private val meter = Meas(30, 0.07f, 0.4f, cool = 0.16f)
    /**
     * Property initializers run in order, so seed and glyphs must stay above grid, which calls
     * rnd() while it is built.
     */
    private var seed = 11L
    // Park–Miller minimal standard generator, so the grid starts the same every time
    private fun rnd(): Float { seed = (seed * 16807L) % 2147483647L; return (seed / 2147483647.0).toFloat() }
    private val glyphs = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789#@%&\$?!*+=/<>"
    /**
     * About 14% of cells are blank; rnd() stays below 1 because seed stays below the modulus, so
     * the index stays inside glyphs.
     */
    private fun glyph() = if (rnd() < 0.14f) ' ' else glyphs[floor(rnd() * glyphs.length).toInt()]
    private val grid: Array<CharArray> = Array(BLOCK_ROWS) { CharArray(COLS) { glyph() } }
    /**
     * Uppercases, splits accented letters with NFD and drops the marks, e.g. "Café" becomes
     * "CAFE".
     */
    private fun plain(s: String?): String =
        Normalizer.normalize((s ?: "").uppercase(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}"), "").replace("ß", "SS")

    override fun draw(ctx: PosterCtx) {
        val c = ctx.g; val pl = PosterLook(mapOf("paper" to "#000000")); val ink = pl.get("ink"); val paper = pl.get("paper")
        val w = ctx.w; val h = ctx.h; val showText = begin(c, w, h, paper)
        val lv = meter.update(ctx); clk += ctx.dt
        for (ci in 0 until COLS) {
            // Spreads the 40 columns over positions 0 to 29 of lv, so column 39 samples 29.
            val t = atV(lv, ci.toFloat() / (COLS - 1) * 29f)
            val env = clamp01(t * 1.25f); val shape = env * env
            val active = if (meter.on > 0.9f && ci < 12) 6f else 0f
            // Per-second chance that a cell changes: t=0.8 gives env=1 and k=0.7·dt, about 1.1%
            // per cell at dt=0.016; the first 12 columns add 0.24·dt while meter.on exceeds 0.9.
            val k = (shape * 0.7f + active * 0.04f) * ctx.dt
            for (ri in 0 until BLOCK_ROWS) if (rnd() < k) grid[ri][ci] = glyph()
        }
        c.fontFace(CELL_W, PosterAssets.pixelFont)
        for (ri in 0 until BLOCK_ROWS) put(ink, c, BLOCK_AT + ri, 0, String(grid[ri]))
        // A progress of 0.5 fills 17 of the 34 slots.
        val filled = (clamp01(ctx.progress) * 34).roundToInt()
        middle(ink, c, 45, "[" + "#".repeat(filled) + ".".repeat(34 - filled) + "]")

        if (showText) {
            val ti = Say(ctx.track)
            val parts = ti.fmt.split(" · "); val fmt = if (parts.size > 0) parts[0] else ""; val rate = if (1 < parts.size) parts[1] else ""
            val durSec = ctx.track?.duration?.toFloat() ?: 0f
            val name = plain(ti.name)
            if (ti.album.isNotEmpty())
                middle(ink, c, 1, plain(ti.album + if (ti.year.isNotEmpty()) " (${ti.year})" else "").take(COLS))
            val title = if (ti.title.isNotEmpty()) ti.title else ti.name
            val raw = plain(title)
            // Letters get one space between them and words get three, so "AB CD" becomes "A B   C
            // D"; the banner interior holds COLS - 8 = 32 characters.
            var spaced = raw.split(" ").joinToString("   ") { it.toCharArray().joinToString(" ") }
            if (spaced.length > COLS - 8) if (raw.length <= COLS - 8) spaced = raw else {
                // off advances four characters per second and wraps after raw plus the three-space
                // gap; because raw is longer than 32, the window always lies within looped.
                val looped = "$raw   $raw"; val off = floor(clk * 4).toInt() % (raw.length + 3)
                spaced = looped.substring(off, off + COLS - 8)
            }
            inverse(c, ink, paper, 22, 3, 34, spaced)
            if (ti.title.isNotEmpty()) middle(ink, c, 24, name.take(COLS))
            middle(ink, c, 27, "WIEDERGABE")
            row(ink, c, 29, "FORMAT", "<${plain(fmt).ifEmpty { "--" }}>")
            // Spaces are removed, so "44.1 kHz" becomes "<44.1KHZ>".
            row(ink, c, 30, "ABTASTRATE", "<${plain(rate).replace(" ", "").ifEmpty { "--" }}>")
            row(ink, c, 31, "DYNAMIK", "<${plain(ti.dr).ifEmpty { "--" }}>")
            row(ink, c, 32, "DAUER", "<${if (durSec > 0) clock(durSec) else "--"}>")
            row(ink, c, 34, "PEGEL LINKS", level(meter.l))
            row(ink, c, 35, "PEGEL RECHTS", level(meter.r))
            val peak = "<${dbText(maxOf(ctx.lv.peakL, ctx.lv.peakR))}DB>"
            val prow = "SPITZE".padEnd(COLS - 12 - peak.length, ' ') + peak
            // the peak row is shown inverted while the signal is strong
            if (meter.on > 0.4f) { c.fill = ink; c.fillRect((5 * CELL_W).toFloat() + LEFT, (36 * ROW_H).toFloat() + TOP - 1, (30 * CELL_W).toFloat(), (ROW_H + 1).toFloat()); put(ink, c, 36, 6, prow, paper) } else put(ink, c, 36, 6, prow)
            row(ink, c, 38, "NAECHSTER TITEL", "<N>"); row(ink, c, 39, "PROGRAMM-ENDE", "<E>")
            put(ink, c, 42, 14, "IHRE WAHL ?")
            // blinking cursor after the prompt
            if (floor(clk * 2).toInt() % 2 == 1) { c.fill = ink; c.fillRect((25 * CELL_W).toFloat() + LEFT + 2, (42 * ROW_H).toFloat() + TOP + 1, 10f, 12f) }
            if (durSec > 0) middle(ink, c, 46, clock(ctx.progress * durSec) + " / " + clock(durSec))
            inverse(c, ink, paper, 50, 8, COLS - 16, "TITEL ${ti.no.ifEmpty { "--" }}  MAGNETITE")
        }
        c.restore()
    }
    private fun put(ink: Int, c: Cv, row: Int, col: Int, s: String, color: Int = ink) {
        c.text(s, LEFT + col * CELL_W, TOP + row * ROW_H + ROW_H - 3, color)
    }
    private fun middle(ink: Int, c: Cv, row: Int, s: String) = put(ink, c, row, (COLS - s.length) / 2, s)
    private fun inverse(c: Cv, ink: Int, paper: Int, row: Int, col: Int, width: Int, s: String) {
        c.fill = ink; c.fillRect((col * CELL_W).toFloat() + LEFT, (row * ROW_H).toFloat() + TOP - 1, (width * CELL_W).toFloat(), (ROW_H + 1).toFloat())
        // Centers s inside the filled block and draws it in paper colour.
        put(ink, c, row, col + (width - s.length) / 2, s, paper)
    }
    private fun row(ink: Int, c: Cv, row: Int, label: String, value: String) =
        put(ink, c, row, 6, label.padEnd(COLS - 12 - value.length, ' ') + value)
    /**
     * Ten-slot bar: v=0.46 rounds to 5 hashes, giving "<#####     >".
     */
    private fun level(v: Float): String { val n = (clamp01(v) * 10).roundToInt(); return "<" + "#".repeat(n).padEnd(10, ' ') + ">" }

    /**
     * Cells are 13 px wide and rows 15 px tall, offset 40 px from the left and 20 px from the top;
     * the glyph block fills rows 3 to 20.
     */
    private companion object { const val COLS = 40; const val CELL_W = 13f; const val ROW_H = 15f; const val LEFT = 40f; const val TOP = 20f; const val BLOCK_AT = 3; const val BLOCK_ROWS = 18 }
}
