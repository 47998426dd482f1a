/*
 * Draws one animated poster frame per call: a broadcast mast, a computer with disks,
 * organisations, a telephone network, a phone, a teletext set and a keypad, with all wording gated
 * by the flag that begin returns. Each call first feeds the context to m.update, then advances the
 * shared fields dial, key, keyT and phase, which later steps read. Phase moves dash offsets, beads
 * on the paths and the title marquee, while onsets spin the phone dial and light a new keypad key.
 * Private helpers draw labels, teletext cells, arrowheads, boxes and level-filled cylinders, and
 * draw ends by clearing round and calling cv.restore().
 */
package app.magnetite.ui

import android.graphics.Paint
import android.graphics.Typeface
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Viewdata poster: a broadcast mast, a computer, organisations on a telephone
 * network and a teletext set, animated from the audio meter.
 */
class Viewdata : Poster() {
    /**
     * The 20 matches the band indexing in draw: 0 until 20, group ranges ending at 20 and atV
     * positions up to 19.75.
     */
    private val m = Meas(20, attack = 0.08f, release = 0.4f, pkDecay = 0.25f, lvSecs = 1.6f, peakSecs = 3.2f, cool = 0.16f)
    private var dial = 0f
    /**
     * Key index 0..11; stepping by 5 mod 12 visits every key before repeating (0, 5, 10, 3, 8, 1,
     * …) because 5 and 12 share no factor.
     */
    private var key = 0
    /**
     * Glow strength of the lit key, set to 1 on onset and falling at 2.5 per second, so it fades
     * in 0.4 s.
     */
    private var keyT = 0f
    /**
     * Grows without wrapping; readers take it modulo their own periods.
     */
    private var phase = 0f
    private val mono = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)

    override fun draw(ctx: PosterCtx) {
        val cv = ctx.g
        val look = PosterLook(mapOf("a" to "#c2331f"))
        val showText = begin(cv, ctx.w, ctx.h, look["paper"])
        val ink = look["ink"]
        val a = look["a"]
        val paper = look["paper"]

        val f = m.update(ctx)
        // On onset the dial turns 0.9 rad, the glowing key moves and its fade restarts.
        if (m.onset) { dial += 0.9f; key = (key + 5) % 12; keyT = 1f }
        keyT = max(0f, keyT - ctx.dt * 2.5f)
        var mean = 0f; for (i in 0 until 20) mean += f[i] / 20f
        // The speed follows the mean band value: mean 0 gives 34 units per second, mean 0.5 gives
        // 134.
        phase += ctx.dt * (34f + mean * 200f)
        val onA = m.on
        val inf = Say(ctx.track)
        val dur = ctx.track?.duration?.toFloat() ?: 0f

        cv.lineWidth = 3f
        cv.round = true
        cv.stroke = ink
        cv.fill = ink

        // cover title
        if (showText) {
            put(cv, nonEmpty("  ·  ", inf.album, inf.year).uppercase(), 40f, 50f, 12f, ink, 400, track = 2.6f)
            // Largest size in 20..40 where the wrapped title fits 2 lines ×
            // 520px; never below 20.
            val big = (inf.title.ifEmpty { inf.name }).uppercase()
            // Tries sizes 40, 38, … 20 (eleven at most) and stops at the first where greedy
            // wrapping gives at most two lines of 520 px or less; if none fits, the unwrapped
            // title is drawn once at 20.
            var fit: List<String>? = null
            var chosen = 40f
            var size = 40f
            while (size >= 20f && fit == null) {
                cv.fontW(size, 700, 3f)
                val lines = ArrayList<String>()
                var line = ""
                for (w in big.split(Regex("\\s+"))) {
                    val t = if (line.isNotEmpty()) "$line $w" else w
                    // A line breaks only when it already holds a word, so one word wider than 520
                    // px sits alone and fails the width check below.
                    if (line.isNotEmpty() && cv.measure(t) > 520f) { lines.add(line); line = w }
                    else line = t
                }
                lines.add(line)
                if (lines.size <= 2 && lines.all { cv.measure(it) <= 520f }) { fit = lines; chosen = size }
                else size -= 2f
            }
            val tl = fit ?: listOf(inf.title.ifEmpty { inf.name }.uppercase())
            val sz = if (fit != null) chosen else 20f
            val lead = 6f
            // Baselines step by size plus leading, e.g. at size 32 the second line sits at 92 + 38
            // = 130.
            tl.forEachIndexed { i, ln -> put(cv, ln, 40f, 92f + i * (sz + lead), sz, ink, 700, track = 3f) }
            if (inf.title.isNotEmpty()) {
                // The name goes under the title block only when a separate title exists; otherwise
                // it already served as the title.
                put(cv, inf.name.uppercase(), 40f, 92f + tl.size * (sz + lead) + 4f, 14f, a, 700, track = 3.4f)
            }
        }

        // mast: two tapered legs with zigzag bracing
        seg(cv, 96f - half(190f, 300f, 300f), 300f, 94.5f, 190f)
        // The legs run from half-width 1.5 at y 190 to 26.5 at y 300, so the left leg spans x 69.5
        // to 94.5.
        seg(cv, 96f + half(190f, 300f, 300f), 300f, 97.5f, 190f)
        cv.lineWidth = 2.2f
        // Six 18 px panels from y 202; the diagonal flips side by parity to form a zigzag, and
        // each panel gets a crossbar at its lower edge.
        for (i in 0..5) {
            val y = 202f + i * 18f
            val x1: Float; val x2: Float
            if (i % 2 == 1) {
                x1 = 96f - half(190f, 300f, y); x2 = 96f + half(190f, 300f, y + 18f)
            } else {
                x1 = 96f + half(190f, 300f, y); x2 = 96f - half(190f, 300f, y + 18f)
            }
            seg(cv, x1, y, x2, y + 18f)
            seg(cv, 96f - half(190f, 300f, y + 18f), y + 18f, 96f + half(190f, 300f, y + 18f), y + 18f)
        }

        // radiating arcs, one per band group
        val groups = listOf(0 to 5, 5 to 10, 10 to 15, 15 to 20)
        // Four groups of five bands; arc radius goes 34, 54, 74, 94, and a value of 0.5 gives
        // alpha 0.65 and width 3.6.
        groups.forEachIndexed { i, (lo, hi) ->
            val v = groupOf(f, lo, hi, 1.6f)
            cv.stroke = if (v > 0.25f) a else ink
            cv.alpha = 0.3f + v * 0.7f
            cv.lineWidth = 2.6f + v * 2f
            cv.beginPath(); cv.arc(100f, 194f, 34f + i * 20, -0.62f, 0.62f); cv.stroke()
        }
        cv.alpha = 1f; cv.stroke = ink

        // one-way line + arrow
        cv.lineWidth = 1.6f; dashed(cv, true); trace(cv, VD_F); cv.stroke(); dashed(cv, false)
        arrow(cv, VD_F, if (onA > 0.3f) a else ink, 10f)
        if (showText) {
            label(showText, cv, ink, "REGULAR PROGRAM AND TELETEXT", 200f, 272f)
            label(showText, cv, ink, "ONE-WAY BROADCAST SERVICES;", 200f, 285f)
            label(showText, cv, ink, "SAME TRANSMISSION AS TV", 200f, 298f)
        }

        // TV + signal strength
        cv.lineWidth = 3f
        seg(cv, 404f, 244f, 572f, 244f)
        val sig = groupOf(f, 8, 20)
        // Tick b turns accent while b/24 is below sig, so sig 0.5 lights ticks 0 to 11.
        for (b in 0 until 24) {
            val bx = 408f + b * 7f
            cv.stroke = if (b / 24f < sig) a else ink
            cv.lineWidth = 2f
            seg(cv, bx - 5f, 236f, bx + 3f, 252f)
        }
        cv.stroke = ink; cv.lineWidth = 3f
        seg(cv, 572f, 222f, 572f, 266f); seg(cv, 572f, 232f, 584f, 220f); seg(cv, 572f, 252f, 584f, 240f)

        // feed down to the teletext set
        cv.lineWidth = 1.8f; seg(cv, 520f, 252f, 520f, 556f)

        // computer + disk
        cv.lineWidth = 3f
        box3(cv, 70f, 400f, 120f, 160f, 36f, -30f, paper)
        for (i in 0 until 7) {
            // Splits 20 bands over seven lamps with overlapping ranges: lamp 0 takes 0..3, lamp 3
            // takes 8..12.
            val gi = floor(i * 20f / 7f).toInt(); val gz = ceil((i + 1) * 20f / 7f).toInt()
            val g = groupOf(f, gi, gz, 1.6f)
            cv.lineWidth = 1.8f
            if (g > 0.05f) { cv.fill = a; cv.alpha = 0.2f + g * 0.8f; cv.fillRect(82f + i * 14f, 414f, 9f, 9f); cv.alpha = 1f }
            cv.strokeRect(82f + i * 14f, 414f, 9f, 9f)
        }
        cv.lineWidth = 3f
        disk(cv, 130f, 494f, 38f, 11f, 48f, clamp01(m.lv * 1.5f), paper, a)

        // computer labels, organisations and the telephone network
        if (showText) {
            label(showText, cv, ink, "COMPUTER", 70f, 326f, 11f)
            label(showText, cv, ink, "(PROVIDING THE PAGES OF THIS", 70f, 341f)
            label(showText, cv, ink, "ALBUM AND ALL THE OTHERS)", 70f, 354f)
        }
        box3(cv, 80f, 640f, 120f, 50f, 40f, -26f, paper)
        // This smaller disk fills with playback progress instead of the level.
        disk(cv, 50f, 604f, 22f, 8f, 40f, clamp01(ctx.progress), paper, a)
        if (showText) {
            label(showText, cv, ink, "ORGANIZATIONS", 40f, 716f, 10f)
            label(showText, cv, ink, ("CONTRIBUTING ${inf.fmt.uppercase()}").take(30), 40f, 730f, 10f)
        }
        cv.lineWidth = 1.8f; dashed(cv, true)
        cv.strokeRect(270f, 430f, 80f, 110f)
        dashed(cv, false)
        cv.fill = a; cv.alpha = 0.85f
        // The two bars rise from y 534 by up to 36 px for l and r values 0..1.
        cv.fillRect(292f, 534f - m.l * 36f, 8f, m.l * 36f)
        cv.fillRect(306f, 534f - m.r * 36f, 8f, m.r * 36f)
        cv.alpha = 1f
        if (showText) {
            label(showText, cv, ink, "TELEPHONE", 360f, 456f, 10.5f)
            label(showText, cv, ink, "NETWORK", 360f, 471f, 10.5f)
        }

        // backbone (digital beads)
        fun flow(pl: Array<FloatArray>, dash: Boolean) {
            // Strokes the path, then places three beads a third of its length apart, shifted by
            // phase*1.1 modulo the length so they loop; dashed paths get hollow beads, solid ones
            // filled.
            cv.lineWidth = 1.8f; dashed(cv, dash); trace(cv, pl); cv.stroke(); dashed(cv, false)
            val total = plen(pl)
            for (b in 0 until 3) {
                val p = along(pl, (phase * 1.1f + b * total / 3f) % total)
                dot(cv, p[0], p[1], 3.6f)
                if (dash) cv.keep { fill = paper; cv.fill(); stroke = a; cv.stroke() }
                else cv.keep { fill = a; cv.fill() }
            }
            arrow(cv, pl, if (onA > 0.3f) a else ink, 9f)
            cv.lineWidth = 3f
        }
        flow(VD_A, false); flow(VD_B, true); flow(VD_C, false); flow(VD_D, true); flow(VD_E, false)

        // phone (dial spins)
        cv.fill = paper
        shape(cv, 264f, 662f, 264f, 650f, 276f, 630f, 332f, 630f, 346f, 650f, 346f, 662f); cv.closePath()
        cv.fill(); cv.stroke()
        cv.beginPath(); cv.moveTo(274f, 634f); cv.quadTo(268f, 610f, 296f, 612f); cv.lineTo(318f, 618f); cv.stroke()
        dot(cv, 324f, 642f, 11f); cv.fill()
        cv.lineWidth = 2f; cv.stroke()
        cv.fill = ink
        // Eight holes spaced 2π/10 apart leave a two-hole gap, which makes the dial's rotation
        // visible.
        for (i in 0 until 8) {
            val ang = dial + i * PI.toFloat() * 2f / 10f
            dot(cv, 324f + cos(ang) * 7f, 642f + sin(ang) * 7f, 1.2f); cv.fill()
        }
        if (showText) {
            label(showText, cv, ink, "VIEWDATA CALL", 270f, 692f)
            label(showText, cv, ink, "VIA TELEPHONE", 270f, 705f)
        }

        // ===== teletext television =====
        cv.fill = paper
        cv.lineWidth = 3f
        shape(cv, 392f, 570f, 416f, 553f, 560f, 553f, 576f, 570f); cv.closePath(); cv.fill(); cv.stroke()
        cv.beginPath(); cv.roundRect(392f, 568f, 184f, 156f, 8f); cv.fill(); cv.stroke()
        cv.lineWidth = 1.6f
        for (i in 0 until 12) { val y = 586f + i * 9f; seg(cv, 540f, y, 566f, y) }
        cv.fill = TT_BLACK; cv.beginPath(); cv.roundRect(402f, 577f, 130f, 130f, 14f); cv.fill()
        cv.lineWidth = 2.4f; cv.stroke()
        // spectrum bar graph on the screen, with peak marks
        val evW = 2.95f
        // Forty columns, two per band: u*19 equals (c+0.5)/2, so column 0 samples at 0.25 and
        // column 39 at 19.75. Heights are quantised to 33 rows after ×1.25, so 0.8 fills the
        // column.
        for (c in 0 until 40) {
            val u = (c + 0.5f) / 2f / 19f
            val hh = (clamp01(atV(f, u * 19f) * 1.25f) * 33).roundToInt()
            val ph = (clamp01(atV(m.pk, u * 19f) * 1.25f) * 33).roundToInt()
            for (rr in 0 until hh) {
                val frac = rr / 33f
                // Rows 0..18 are green, 19..27 yellow and 28..32 red, from the 0.55 and 0.82 cut
                // points over 33 rows.
                cv.fill = if (frac < 0.55f) TT_GREEN else if (frac < 0.82f) TT_YELLOW else TT_RED
                cv.fillRect(408f + c * evW + 0.25f, 599.86f + (32 - rr) * 2.8100002f + 0.25f, evW - 0.5f, 2.3100002f)
            }
            // The peak mark uses the slot of row ph−1 and shows only when it sits above the bar
            // top.
            if (ph > hh && ph > 0) { cv.fill = TT_CYAN; cv.fillRect(408f + c * evW + 0.25f, 599.86f + (33 - ph) * 2.8100002f + 0.25f, evW - 0.5f, 2.3100002f) }
        }
        if (showText) {
            cv.fill = TT_BLUE; cv.fillRect(408f, 583f, 118f, 8.43f)
            // Header row 0: page number is 100 plus the track number (track "7" gives P107, a
            // non-number gives P100), then the elapsed clock padded to five cells, cut to 20
            // cells.
            cells(cv, 408f, 5.9f, 583f, 8.43f, ("P${100 + (inf.no.toIntOrNull() ?: 0)} MAGNETITE ${if (dur > 0f) clock(ctx.progress * dur).padStart(5) else ""}").take(20), 0, TT_WHITE)
            // marquee TITLE (scrolls if long)
            val t = (inf.title.ifEmpty { inf.name }).uppercase()
            val txt: String
            // Short titles are centred: length 8 gets six spaces each side. Longer ones scroll
            // over the title doubled with a three-space gap, moving one cell per 9 units of phase;
            // p never passes length+2, so the 20-character substring stays inside the doubled
            // string.
            if (t.length <= 20) txt = t.padStart((20 + t.length) / 2).padEnd(20)
            else { val tt = "$t   $t"; val p = (floor(phase / 9f).toInt()) % (t.length + 3); txt = tt.substring(p, p + 20) }
            cells(cv, 408f, 5.9f, 583f, 8.43f, txt, 1, TT_YELLOW)
            // bottom row: format, range and track number
            cv.fill = TT_BLACK; cv.fillRect(408f, 692.59f, 118f, 8.43f)
            // Thirteen cells of format and range, then the track number right-aligned in seven,
            // filling 20 cells.
            val vd = "${inf.fmt.uppercase()} ${inf.dr}".take(13).padEnd(13) + (if (inf.no.isNotEmpty()) inf.no.padStart(7) else "")
            // Row 13 from the same origin lands on the black strip at 583 + 13 × 8.43 = 692.59.
            cells(cv, 408f, 5.9f, 583f, 8.43f, vd, 13, TT_CYAN)
            label(showText, cv, ink, "VIEWDATA", 510f, 518f, 10.5f, Paint.Align.RIGHT)
            label(showText, cv, ink, "AND TV", 510f, 533f, 10.5f, Paint.Align.RIGHT)
        }

        // keypad (one key glows after each onset)
        cv.fill = paper; cv.lineWidth = 3f
        // kp maps a unit square onto a slanted parallelogram; these four corners give the keypad
        // outline.
        val a0 = kp(0f, 0f); val a1 = kp(1f, 0f); val a2 = kp(1f, 1f); val a3 = kp(0f, 1f)
        shape(cv, a0[0], a0[1], a1[0], a1[1], a2[0], a2[1], a3[0], a3[1], a0[0], a0[1]); cv.fill(); cv.stroke()
        // Keys form three columns and four rows, each 0.16 by 0.12 of the pad, starting at u 0.2
        // and v 0.12.
        for (i in 0 until 12) {
            val c = i % 3; val r = i / 3
            val u = c * .26f + .2f; val v = r * .22f + .12f
            val p0 = kp(u, v)
            val p1 = kp(u + .16f, v)
            val p2 = kp(u + .16f, v + .12f)
            val p3 = kp(u, v + .12f)
            cv.lineWidth = 1.2f
            shape(cv, p0[0], p0[1], p1[0], p1[1], p2[0], p2[1], p3[0], p3[1], p0[0], p0[1])
            // The glow alpha equals keyT, so the lit key fades out after the onset that chose it.
            if (i == key && keyT > 0f) {
                cv.keep { fill = a; cv.alpha = keyT; cv.fill() }
            }
            cv.stroke()
        }
        cv.lineWidth = 1.4f; seg(cv, 540f, 726f, 540f, 740f)
        if (showText) label(showText, cv, ink, "KEYPAD", 500f, 790f, 10.5f, Paint.Align.RIGHT)

        // legend
        cv.lineWidth = 1.8f; dashed(cv, true); seg(cv, 40f, 770f, 92f, 770f); dashed(cv, false)
        // The legend's dashed sample pairs with the request text and the solid one with the
        // returned page, the same two styles flow uses.
        seg(cv, 40f, 788f, 92f, 788f)
        if (showText) {
            label(showText, cv, ink, "USER REQUESTS INFORMATION", 106f, 774f, 10.5f)
            label(showText, cv, ink, "COMPUTER RETURNS A VIEWDATA PAGE", 106f, 792f, 10.5f)
        }
        cv.round = false
        cv.restore()
    }

    private fun label(show: Boolean, cv: Cv, color: Int, text: String, x: Float, y: Float, size: Float = 9.5f, align: Paint.Align = Paint.Align.LEFT) {
        // Every label goes through this flag check.
        if (show) put(cv, text, x, y, size, color, 400, align)
    }

    private fun cells(cv: Cv, x: Float, cw: Float, y: Float, ch: Float, str: String, row: Int, color: Int) {
        // one character per teletext cell, spaces left empty
        cv.fontFace(9f, mono)
        for (i in str.indices) {
            if (str[i] == ' ') continue
            // Each character is centred in its cell, with the baseline at 0.78 of the row height.
            cv.text(str[i].toString(), x + (i + 0.5f) * cw, y + (row + 0.78f) * ch, color, Paint.Align.CENTER)
        }
    }

    private fun dashed(cv: Cv, on: Boolean) {
        // Dash period is 9 + 7 = 16; since Kotlin's % keeps the dividend's sign, adding 16 and
        // reducing again keeps the offset in [0, 16) as phase grows.
        if (on) { cv.dash = floatArrayOf(9f, 7f); cv.dashPhase = ((-phase % 16f) + 16f) % 16f }
        else { cv.dash = null; cv.dashPhase = 0f }
    }

    private fun arrow(cv: Cv, p: Array<FloatArray>, color: Int, size: Float = 9f) {
        // Needs at least two points; the last segment sets the direction.
        val tip = p[p.size - 1]; val prv = p[p.size - 2]
        val ang = atan2(tip[1] - prv[1], tip[0] - prv[0])
        // The tip goes 2 px past the end point, and the barbs sit ±0.42 rad back by size; the
        // previous fill is put back afterwards.
        cv.beginPath(); cv.moveTo(tip[0] + cos(ang) * 2f, tip[1] + sin(ang) * 2f)
        cv.lineTo(tip[0] - cos(ang - 0.42f) * size, tip[1] - sin(ang - 0.42f) * size)
        cv.lineTo(tip[0] - cos(ang + 0.42f) * size, tip[1] - sin(ang + 0.42f) * size)
        cv.closePath(); val old = cv.fill; cv.fill = color; cv.fill(); cv.fill = old; cv.stroke()
    }

    private fun box3(cv: Cv, x: Float, y: Float, w: Float, h: Float, dx: Float, dy: Float, ground: Int) {
        cv.keep {
            fill = ground
            // Top face, then right face, then the front rectangle drawn last over their shared
            // edges; a negative dy raises the depth faces.
            shape(cv, x, y, x + dx, y + dy, x + w + dx, y + dy, x + w, y); cv.closePath(); fill(); stroke()
            shape(cv, x + w, y, x + w + dx, y + dy, x + w + dx, y + h + dy, x + w, y + h); cv.closePath(); fill(); stroke()
            fillRect(x, y, w, h); strokeRect(x, y, w, h)
        }
    }

    private fun disk(cv: Cv, cx: Float, cy: Float, rx: Float, ry: Float, h: Float, amount: Float, paper: Int, acc: Int) {
        // cylinder side, filled up to `amount` with the accent colour
        cv.beginPath()
        cv.moveTo(cx - rx, cy); cv.lineTo(cx - rx, cy + h)
        cv.ellipse(cx, cy + h, rx, ry, PI.toFloat(), 0f, true)
        cv.lineTo(cx + rx, cy); cv.ellipse(cx, cy, rx, ry, 0f, PI.toFloat(), true)
        cv.closePath()
        cv.keep {
            fill = paper; fill(); clip(); alpha = 0.85f; fill = acc
            // The clipped fill's top is at cy+h+ry − (h+ry)·amount: 0 leaves it empty, 1 reaches
            // cy, and h 48, ry 11, amount 0.5 put it at cy+29.5.
            fillRect(cx - rx - 2f, cy + h + ry - (h + ry) * amount, rx * 2 + 4f, h + 2f * ry)
        }
        cv.stroke()
        cv.beginPath(); cv.ellipse(cx, cy, rx, ry, 0f, 7f)
        // The top ellipse is painted paper-coloured over the level fill, so it reads as the lid.
        cv.keep { fill = paper; fill() }
        cv.stroke()
    }

    /**
     * Linear taper: 1.5 at top, 26.5 at bottom, e.g. y 245 gives 14.
     */
    private fun half(top: Float, bottom: Float, y: Float): Float = (y - top) * 25f / (bottom - top) + 1.5f

    /**
     * Axes are (34, −5) per u and (16, 39) per v from origin (514, 746).
     */
    private fun kp(u: Float, v: Float): FloatArray = floatArrayOf(514f + u * 34f + v * 16f, 746f + u * -5f + v * 39f)
}
