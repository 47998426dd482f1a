/*
 * Draws a poster of a dark rounded card with three stacked bands for highs, mids and bass, whose
 * colors wash toward white as `meas.update` reports higher levels. Each band gets a clipped level
 * bar, and when `begin` returns true it also gets a word of the title, its band name and its hex
 * color. Track number, album, name and the elapsed and total time are then set around the bands.
 * `draw` calls `begin` first and `canvas.restore` last.
 */
package app.magnetite.ui

import android.graphics.Color
import android.graphics.Paint
import kotlin.math.abs
import kotlin.math.min

// Three color bands lit by the highs, mids and bass levels, with the track's
// details set around them on a dark card.

class Swatches : Poster() {
    private val meas = Meas(30, 0.12f, 0.40f)

    /** Keeps the color if it stands out enough from the card, else picks a readable one. */
    private fun onCard(wanted: Int, card: Int): Int {
        val wantedLum = luminance(wanted)
        val cardLum = luminance(card)
        // A luminance gap above 0.30 keeps the wanted color; otherwise `readableOn` chooses
        // between near-black and near-white against the card.
        return if (abs(wantedLum - cardLum) > 0.30f) wanted
               else readableOn(card, wanted, Color.rgb(22, 22, 22), Color.rgb(245, 245, 245))
    }

    /**
     * Yields at most three words, one per band; an empty title falls back to the name.
     */
    private fun chunks(say: Say): List<String> {
        val title = say.title.ifEmpty { say.name }
        val words = title.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.size >= 3) {
            // With three or more words, the first two stand alone and the rest are joined, so "a b
            // c d" gives "a", "b", "c d".
            return listOf(words[0], words[1], words.drop(2).joinToString(" "))
        }
        // Short titles are padded with the year (or the track number if the year is empty) and the
        // duration, with empty parts dropped, so "Breathe" with no year, number "4" and duration
        // "2:43" gives "Breathe", "4", "2:43".
        return (words + listOf(say.year.ifEmpty { say.no }, say.dur).filter { it.isNotEmpty() }).take(3)
    }

    override fun draw(ctx: PosterCtx) {
        val canvas = ctx.g; val say = Say(ctx.track)
        val pal = PosterLook(mapOf("cream" to "#e8d8c9", "mid" to "#4b607f", "warm" to "#f3701e"))
        val showText = begin(canvas, ctx.w, ctx.h, pal["paper"])

        val card = pal["dark"]
        val cols = listOf(pal["cream"], pal["mid"], pal["warm"]).map { onCard(it, card) }
        val lv = meas.update(ctx)

        // main card
        canvas.fill = card
        canvas.beginPath(); canvas.roundRect(14f, 14f, 572f, 772f, 46f); canvas.fill()

        val wanted = listOf(pal["cream"], pal["mid"], pal["warm"])
        val words = chunks(say)
        // Index ranges into `lv`, listed top to bottom as highs, mids and bass; `y` places the
        // bands at 190, 350 and 510, leaving 14px gaps between the 146px bands.
        val bands = listOf(20 to 30, 8 to 20, 0 to 8)
        val names = listOf("highs", "mids", "bass")
        for ((i, band) in bands.withIndex()) {
            val level = min(1f, groupOf(lv, band.first, band.second, 1.5f))
            // At full level the band color moves 42% toward white.
            val wash = lerpColor(wanted[i], Color.WHITE, 0.42f * level)
            val y = 190f + i * 160f
            canvas.fill = wash
            canvas.beginPath(); canvas.roundRect(40f, y, 520f, 146f, 26f); canvas.fill()
            val pill = readableOn(wash, card, Color.rgb(17, 17, 17), Color.rgb(245, 245, 245))

            // Clip to the band and draw its level bar, then restore the paint state.
            val savedFill = canvas.fill
            val savedStroke = canvas.stroke
            val savedLineWidth = canvas.lineWidth
            val savedAlpha = canvas.alpha
            val savedDash = canvas.dash
            val savedDashPhase = canvas.dashPhase
            val savedRound = canvas.round
            val savedMode = canvas.mode
            canvas.save()
            canvas.beginPath(); canvas.roundRect(40f, y, 520f, 146f, 26f); canvas.clip()
            // The bar fills the band's bottom 8px, and its width scales with the level; the clip
            // trims it to the rounded corners.
            canvas.fill = pill; canvas.alpha = 0.85f; canvas.fillRect(40f, y + 138f, 520f * level, 8f)
            canvas.restore()
            canvas.fill = savedFill
            canvas.stroke = savedStroke
            canvas.lineWidth = savedLineWidth
            canvas.alpha = savedAlpha
            canvas.dash = savedDash
            canvas.dashPhase = savedDashPhase
            canvas.round = savedRound
            canvas.mode = savedMode

            if (showText) {
                val w = words.getOrElse(i) { "" }.uppercase()
                val size = canvas.fitW(w, 900, 330f, 124f, 30f)
                // Smaller fitted text is raised: at size 30 the baseline moves up by (124−30)×0.22
                // ≈ 20.7px.
                canvas.put(w, 58f, y + 112f - (124f - size) * 0.22f, size, pill, 900, track = -2f)
                canvas.put(names[i], 544f, y + 56f, 46f, pill, 800, Paint.Align.RIGHT, track = -1f)
                // Masking drops the alpha byte, so only the six RGB hex digits are printed.
                canvas.put("#%06x".format(wash and 0xFFFFFF), 544f, y + 122f, 38f, pill, 700, Paint.Align.RIGHT, track = -0.5f)
            }
        }

        if (showText) {
            canvas.put(if (say.no.isNotEmpty()) say.no.toInt().toString() else "", 40f, 168f, 158f, cols[0], 900, track = -6f)
            canvas.name(say.album.ifEmpty { say.fmt }, 176f, 80f, 126f, 20f, cols[2], 700, true, 1f, min = 11f)
            canvas.fill = cols[0]; dot(canvas, 310f, 74f, 8f); canvas.fill()
            // The name is shown only when a title exists, because `chunks` already used the name
            // in the bands when the title is empty.
            canvas.name(if (say.title.isNotEmpty()) say.name else "", 176f, 120f, 196f, 52f, cols[1], 800, false, -1f)
            canvas.put("NOW", 560f, 96f, 42f, cols[0], 800, Paint.Align.RIGHT, track = -1f)
            canvas.put("PLAYING", 560f, 140f, 42f, cols[0], 800, Paint.Align.RIGHT, track = -1f)

            // With no track the duration is 0, which hides both time labels.
            val dur = ctx.track?.duration?.toFloat() ?: 0f
            canvas.put(if (dur > 0) clock(ctx.progress * dur) else "", 40f, 750f, 86f, cols[1], 900, track = -4f)
            canvas.put(if (dur > 0) "/ " + clock(dur) else "", 244f, 748f, 22f, cols[1], 800, track = 1f)
            canvas.put(say.fmt, 560f, 724f, 20f, cols[1], 700, Paint.Align.RIGHT, track = 0.5f)
            canvas.put(nonEmpty("  ·  ", say.dr, say.no), 560f, 750f, 20f, cols[1], 700, Paint.Align.RIGHT, track = 0.5f)
        }
        canvas.restore()
    }
}
