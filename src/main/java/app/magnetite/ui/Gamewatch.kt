/*
 * Each frame, draw feeds the audio meter, advances the shared clock, launches parachute jumps on
 * bass kicks or during idle stretches, and drops jumps that have finished. It then draws the
 * now-playing text, the handheld scaled into the poster, and a footer with progress blocks. device
 * draws the shell, buttons and LEDs. lcd draws the screen: first a faint ghost of every figure
 * position, then the lit figures placed by each jump's age. The jumps, clk, last, slow, alarm and
 * boatLane fields persist across frames, and lcd reads jumps and clk only after draw has updated
 * them for the frame.
 */
package app.magnetite.ui

import android.graphics.Paint
import android.graphics.Typeface
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin

/**
 * Game & Watch style poster: a helicopter drops parachutists towards a boat on a simulated LCD.
 */
class Gamewatch : Poster() {
    /**
     * Active jumps, oldest first. It is replaced by a new list when a jump is added and refiltered
     * every frame.
     */
    private var jumps: List<Jump> = emptyList()
    /**
     * Counts every jump ever launched and is never reset; its value picks the lane of each new
     * jump.
     */
    private var jumpCount = 0
    /**
     * Clock time of the last strong kick. Starting at -9 keeps the ALARM LED dark until the first
     * one, because clk - alarm stays above 0.22.
     */
    private var alarm = -9f

    /**
     * t0 is the value of clk at launch. lane indexes LANES, so it must be 0, 1 or 2.
     */
    private class Jump(val t0: Float, val lane: Int)
    private class Pal(val shell: Int, val face: Int, val bezel: Int, val btn: Int, val red: Int, val label: Int, val badge: Int)

    /**
     * Supplies the per-frame spectrum through update, plus bars.raw and the channel levels l and r
     * read by draw.
     */
    private val meter = Meas(30, 0.07f, 0.4f)
    /**
     * Slow follower of the bass level; a kick must rise clearly above it.
     */
    private var slow = 0.3f
    /**
     * Clock time of the last launched jump; -9 allows a jump on the very first frames.
     */
    private var last = -9f
    /**
     * Lane the boat sits in; it is kept unchanged while no jumper has passed its third frame.
     */
    private var boatLane = 1
    /**
     * Seconds accumulated from ctx.dt; it drives every animation and jump timer.
     */
    private var clk = 0f

    /**
     * Averages v over [from, to). An empty range would divide zero by zero, but every caller
     * passes a non-empty range.
     */
    private fun mean(v: FloatArray, from: Int, to: Int): Float {
        var f = 0f
        for (i in from until to) {
            f += v[i]
        }
        return f / (to - from)
    }

    /**
     * An empty string returns before any font setup. A non-null face overrides weight.
     */
    private fun Cv.label(
        s: String,
        x: Float,
        y: Float,
        size: Float,
        weight: Int,
        color: Int,
        align: Paint.Align = Paint.Align.LEFT,
        spacing: Float = 1.3f,
        face: Typeface? = null,
    ) {
        if (s.isEmpty()) return
        if (face != null) {
            fontFace(size, face, spacing)
        } else {
            fontW(size, weight, spacing)
        }
        text(s, x, y, color, align)
    }

    /** Shortens [s] with an ellipsis until it fits into [max]. */
    private fun Cv.cut(s: String, max: Float, size: Float, weight: Int): String {
        fontW(size, weight)
        var t = s
        while (t.length > 3 && measure(t) > max) {
            t = t.dropLast(2).trimEnd() + "\u2026"
        }
        return t
    }

    /** One seven-segment digit; segments of [d] are drawn in [on], the rest in [off]. */
    private fun Cv.digit(x: Float, y: Float, h: Float, d: Int, on: Int, off: Int) {
        // Digit width is 0.55·h and stroke thickness 0.13·h. The vertical segments are shortened
        // by 1.3·t so gaps stay at the corners.
        val w = 0.55f * h
        val t = 0.13f * h
        val half = h / 2f
        val segs = mapOf(
            'a' to floatArrayOf(x + t, y, w - 2f * t, t),
            'g' to floatArrayOf(x + t, y + half - t / 2f, w - 2f * t, t),
            'd' to floatArrayOf(x + t, y + h - t, w - 2f * t, t),
            'f' to floatArrayOf(x, y + t, t, half - 1.3f * t),
            'b' to floatArrayOf(x + w - t, y + t, t, half - 1.3f * t),
            'e' to floatArrayOf(x, y + half + 0.3f * t, t, half - 1.3f * t),
            'c' to floatArrayOf(x + w - t, y + half + 0.3f * t, t, half - 1.3f * t),
        )
        for (ch in "abcdefg") {
            // SEGMENTS[d] needs d in 0..9; a larger value throws.
            fill = if (SEGMENTS[d].contains(ch)) on else off
            val r = segs.getValue(ch)
            fillRect(r[0], r[1], r[2], r[3])
        }
    }

    /** MM:SS clock; with [all] every segment is drawn as an 8 in [off]. */
    private fun Cv.clockFace(x: Float, y: Float, h: Float, secs: Float, on: Int, off: Int, all: Boolean = false) {
        // Minutes wrap at 100 to fit two digits. Example: secs 754.3 gives mins 12 and sec 34, so
        // the digits are 1, 2, 3, 4.
        val mins = (secs / 60f).toInt() % 100
        val sec = (secs % 60f).toInt()
        val w = h * 0.55f
        val gap = h * 0.2f
        val ds = intArrayOf(mins / 10, mins % 10, sec / 10, sec % 10)
        ds.forEachIndexed { i, d ->
            val dx = i * (w + gap) + x + (if (i > 1) 1.4f * gap else 0f)
            digit(dx, y, h, if (all) 8 else d, if (all) off else on, off)
        }
        // Colon x is where the third digit would start without that extra shift, so the dots land
        // inside the added gap.
        val colon = 2f * (w + gap) + x
        fill = if (all) off else on
        fillRect(colon - 1.5f, y + 0.3f * h, 3f, 3f)
        fillRect(colon - 1.5f, y + 0.65f * h, 3f, 3f)
    }

    /** A falling figure; frame [k] 0 is still in the helicopter's door, later frames hang under a canopy. */
    private fun Cv.parachutist(x: Float, y: Float, k: Int, phase: Float) {
        // save and restore limit the translation to this figure; the caller's fill and stroke
        // colours apply.
        save()
        translate(x, y)
        if (k > 0) {
            beginPath()
            // The canopy is the upper half of an ellipse, spanning angle π to 0, centred 14 units
            // above the figure's origin.
            ellipse(0f, -14f, 14f, 11f, PI_F, 0f)
            closePath()
            fill()
            lineWidth = 1.3f
            beginPath()
            moveTo(-14f, -14f)
            lineTo(-3f, 0f)
            moveTo(14f, -14f)
            lineTo(3f, 0f)
            moveTo(0f, -14f)
            lineTo(0f, 0f)
            stroke()
        }
        lineWidth = 2.6f
        beginPath()
        circle(0f, 4f, 3.6f)
        fill()
        beginPath()
        moveTo(0f, 8f)
        lineTo(0f, 17f)
        if (k > 0) {
            moveTo(-6f, 11f)
            lineTo(0f, 9f)
            lineTo(6f, 11f)
            moveTo(0f, 17f)
            // phase 0 or 1 swings the legs in opposite directions, giving a two-frame kick.
            lineTo(-4f, 23f + phase)
            moveTo(0f, 17f)
            lineTo(4f, 23f - phase)
        } else {
            moveTo(-9f, 6f)
            lineTo(0f, 10f)
            lineTo(9f, 6f + phase * 2f)
            moveTo(0f, 17f)
            lineTo(-7f, 22f)
            moveTo(0f, 17f)
            lineTo(8f, 21f)
        }
        stroke()
        restore()
    }

    /**
     * A trapezoid hull 60 units wide at deck level, with a rower whose oars swing with phase.
     */
    private fun Cv.boat(x: Float, y: Float, phase: Float) {
        beginPath()
        moveTo(x - 30f, y)
        lineTo(30f + x, y)
        lineTo(x + 22f, 11f + y)
        lineTo(x - 22f, 11f + y)
        closePath()
        fill()
        beginPath()
        circle(x - 2f, y - 14f, 3.8f)
        fill()
        beginPath()
        moveTo(x - 2f, y - 10f)
        lineTo(x - 2f, y - 2f)
        moveTo(x - 2f, y - 8f)
        lineTo(x + 14f, y - 14f + phase * 3f)
        moveTo(x - 2f, y - 8f)
        lineTo(x - 14f, y - 4f - phase * 3f)
        stroke()
    }

    /** A fin whose height grows with [v]. */
    private fun Cv.shark(x: Float, y: Float, v: Float) {
        // Fin height runs from 6 to 20 as v runs from 0 to 1; v 0.5 gives 13.
        val h = 6f + v * 14f
        beginPath()
        moveTo(x - 14f, y)
        quadTo(x - 4f, y - 0.4f * h, 2f + x, y - h)
        quadTo(4f + x, y - h * 0.3f, x + 16f, y)
        closePath()
        fill()
    }

    private fun Cv.helicopter(x: Float, y: Float, blade: Boolean) {
        beginPath()
        ellipse(x, y, 24f, 11f, 0f, TAU)
        fill()
        beginPath()
        moveTo(x + 18f, y - 4f)
        lineTo(x + 46f, y - 12f)
        lineTo(x + 46f, y - 4f)
        lineTo(x + 20f, y + 4f)
        closePath()
        fill()
        lineWidth = 2.6f
        beginPath()
        moveTo(x, y - 11f)
        lineTo(x, y - 17f)
        // Alternating between the long level blade and the short tilted blade suggests a spinning
        // rotor.
        if (blade) {
            moveTo(x - 36f, y - 17f)
            lineTo(x + 36f, y - 17f)
        } else {
            moveTo(x - 24f, y - 19f)
            lineTo(x + 30f, y - 15f)
        }
        moveTo(x - 14f, y + 14f)
        lineTo(x + 16f, y + 14f)
        moveTo(x - 8f, 10f + y)
        lineTo(x - 8f, y + 14f)
        moveTo(x + 8f, 10f + y)
        lineTo(x + 8f, y + 14f)
        stroke()
    }

    /** A palm rooted at the waterline, leaning by [dir], its fronds swayed by [sway]. */
    private fun Cv.palm(x: Float, y: Float, dir: Float, sway: Float) {
        keep {
            stroke = PALM
            lineWidth = 7f
            beginPath()
            // The trunk always starts at y 205 near the waterline; only the crown follows y.
            moveTo(x, 205f)
            val tx = x + 2f * dir
            quadTo(dir * 6f + x, 140f, tx, y)
            stroke()
            lineWidth = 4f
            for (off in floatArrayOf(-1.2f, -0.6f, 0f, 0.6f, 1.2f)) {
                // Fronds with negative offsets swing by -sway and the rest by +sway, so both sides
                // open and close together.
                val a = off + (if (off < 0f) -1 else 1) * sway
                beginPath()
                moveTo(tx, y)
                // The frond tip droops further as |a| grows.
                quadTo(tx + sin(a) * 26f, y - 20f - abs(cos(a)) * 6f, tx + sin(a) * 40f, y + 8f + abs(a) * 12f)
                stroke()
            }
        }
    }

    override fun draw(ctx: PosterCtx) {
        val g = ctx.g
        val look = PosterLook(
            mapOf(
                "paper" to "#17120f",
                "shell" to "#5a3320",
                "face" to "#c9a96a",
                "bezel" to "#d8bd85",
                "btn" to "#8a6b52",
                "red" to "#d8222a",
                "label" to "#1a1410",
                "badge" to "#dfe4e8",
            ),
        )
        // Text is drawn only when ready is true; the shapes are drawn regardless.
        val ready = begin(g, ctx.w, ctx.h, look.get("paper"))
        val pal = Pal(
            look.get("shell"), look.get("face"), look.get("bezel"), look.get("btn"), look.get("red"),
            look.get("label"), look.get("badge"),
        )

        // ── tick ────────────────────────────────────────────────────────────────────────────────────────────────────
        val fs = meter.update(ctx)
        val dt = ctx.dt
        clk += dt
        val bass = mean(meter.bars.raw, 0, 4)
        val low = mean(fs, 0, 4)

        // A bass kick above the slow follower launches a jump; while music plays an idle jump follows after 2.2 s.
        slow = follow(slow, bass, dt, 3.3f)
        // A kick needs bass above 1.22·slow + 0.04, at least 0.42 s since the last jump, and fewer
        // than six active jumps. Example: slow 0.3 sets the threshold at 0.406.
        val kick = bass > slow * 1.22f + 0.04f && clk - last > 0.42f && jumps.size < 6
        if (kick || (clk - last > 2.2f && jumps.size < 2 && mean(fs, 0, 30) > 0.05f)) {
            last = clk
            jumpCount++
            jumps = jumps + Jump(clk, (jumpCount * 5 + (jumpCount shr 1)) % 3)
            // Only strong kicks set the alarm; idle jumps never do.
            if (kick && bass > 0.55f) alarm = clk
        }
        // A jump lives FALL·STEP = 8 × 0.26 = 2.08 s, which covers frames 0 to 7.
        jumps = jumps.filter { clk - it.t0 < FALL * STEP }

        // ── now playing ─────────────────────────────────────────────────────────────────────────────────────────────
        val t = ctx.track
        val tr = Say(t)
        val dur = t?.duration?.toFloat() ?: 0f
        // Playhead in seconds; it is 0 when the duration is unknown or not positive.
        val tt = if (dur > 0f) clamp01(ctx.progress) * dur else 0f

        // Matches anywhere in the codec string regardless of case; a null codec tests as empty and
        // gives false.
        val lossless = Regex("flac|alac|wav|aiff|ape|wv", RegexOption.IGNORE_CASE).containsMatchIn(t?.codec ?: "")

        val ink = look.get("ink")
        val dim = lerpColor(look.get("ink"), look.get("paper"), 0.45f)
        val mono = Typeface.MONOSPACE

        if (ready) {
            g.label("MAGNETITE  \u00b7  NOW PLAYING", 20f, 44f, 11f, 400, dim, spacing = 2f, face = mono)
            g.label(tr.no, 570f + 10f, 44f, 11f, 400, dim, align = Paint.Align.RIGHT, spacing = 2f, face = mono)
            // The title falls back to the name. When a title exists, the name appears beneath it.
            g.label(g.cut(tr.title.ifEmpty { tr.name }, 560f, 36f, 700), 20f, 108f, 36f, 700, ink, spacing = -0.5f)
            if (tr.title.isNotEmpty()) {
                g.label(tr.name, 20f, 140f, 18f, 400, dim, spacing = 0.2f)
            }
        }

        // ── device ──────────────────────────────────────────────────────────────────────────────────────────────────
        g.save()
        g.translate(20f, 215f)
        // 874 device units map to 560 px, a scale of about 0.641, so the device spans x 20 to 580.
        g.scale(560f / 874f)
        g.device(fs, low, pal, tr, ready, lossless, tt, meter.l, meter.r)
        g.restore()

        // ── footer ──────────────────────────────────────────────────────────────────────────────────────────────────
        if (ready) {
            // The year is added only when an album is present.
            var meta = ""
            if (tr.album.isNotEmpty()) {
                meta = tr.album
                if (tr.year.isNotEmpty()) meta += " \u00b7 ${tr.year}"
            }
            g.label(g.cut(meta, 560f, 15f, 400), 20f, 622f, 15f, 400, ink, spacing = 0.2f)

            val tech = listOf(tr.fmt, tr.dr).filter { it.isNotEmpty() }.joinToString("  \u00b7  ")
            g.label(tech, 20f, 648f, 12f, 400, dim, spacing = 1.5f, face = mono)

            // Progress bar — lit blocks up to the playhead.
            val lit = floor(clamp01(ctx.progress) * 40f).toInt()
            val empty = lerpColor(look.get("paper"), look.get("ink"), 0.14f)
            for (i in 0 until 40) {
                g.fill = if (i < lit) ink else empty
                g.fillRect(i * 14 + 20f, 674f, 10f, 12f)
            }

            if (dur > 0f) {
                g.label(clock(tt), 20f, 710f, 12f, 400, dim, spacing = 1.5f, face = mono)
                g.label(clock(dur), 580f, 710f, 12f, 400, dim, align = Paint.Align.RIGHT, spacing = 1.5f, face = mono)
            }
        }
        g.restore()
    }

    /** The handheld, drawn in 874×529 units. */
    private fun Cv.device(
        v: FloatArray,
        low: Float,
        pal: Pal,
        tr: Say,
        showText: Boolean,
        lossless: Boolean,
        tt: Float,
        rawLeftLevel: Float,
        rawRightLevel: Float,
    ) {
        // Reads the shared clock that draw advanced this frame.
        val clk = this@Gamewatch.clk
        val ink = pal.label

        // shell
        fill = pal.shell
        beginPath()
        roundRect(0f, 0f, 874f, 529f, 16f)
        fill()
        fill = pal.face
        beginPath()
        roundRect(14f, 26f, 846f, 474f, 8f)
        fill()

        // bezel
        fill = pal.bezel
        beginPath()
        roundRect(172f, 52f, 520f, 420f, 14f)
        fill()
        stroke = fade(BLACK, 0.18f)
        lineWidth = 2f
        stroke()

        // title window outline, open at the top and bottom for the titles
        stroke = ink
        lineWidth = 2.5f
        beginPath()
        // The gaps from 330 to 500 at the top and from 350 to 520 at the bottom hold the song and
        // album text centred at x 436.
        moveTo(330f, 97f); lineTo(207f, 97f); quadTo(195f, 97f, 195f, 109f)
        lineTo(195f, 423f); quadTo(195f, 435f, 207f, 435f); lineTo(350f, 435f)
        moveTo(520f, 435f); lineTo(665f, 435f); quadTo(677f, 435f, 677f, 423f)
        lineTo(677f, 109f); quadTo(677f, 97f, 665f, 97f); lineTo(500f, 97f)
        stroke()

        if (showText) {
            val song = tr.title.ifEmpty { tr.name }.uppercase()
            label(cut(song, 150f, 17f, 700), 436f, 104f, 17f, 700, ink, align = Paint.Align.CENTER, spacing = 0f)
            label(cut(tr.album.ifEmpty { tr.fmt }.uppercase(), 160f, 17f, 700), 436f, 442f, 17f, 700, ink, align = Paint.Align.CENTER, spacing = 0f)
        }

        // LCD module
        fill = pal.shell
        beginPath()
        roundRect(210f, 113f, 452f, 305f, 16f)
        fill()
        fill = Color.of("#0d1b3a")
        beginPath()
        roundRect(225f, 127f, 422f, 276f, 8f)
        fill()
        // The save pairs with the restore after the glint, which undoes both the clip and the
        // translation. Inside, coordinates are LCD-local on a 412×266 screen.
        save()
        translate(230f, 132f)
        beginPath()
        roundRect(0f, 0f, 412f, 266f, 6f)
        clip()

        // backlit LCD ground
        fill = LCD_2
        fillRect(0f, 0f, 412f, 266f)
        // The top 70 and bottom 61 units are overlaid with a darker band.
        fill = fade(LCD_1, 0.45f)
        fillRect(0f, 0f, 412f, 70f)
        fillRect(0f, 205f, 412f, 61f)

        lcd(v, low, showText, lossless, tt)

        // glass glint
        fill = fade(0xFFFFFFFF.toInt(), 0.12f)
        beginPath()
        moveTo(0f, 0f)
        lineTo(240f, 0f)
        lineTo(0f, 156f)
        closePath()
        fill()
        restore()

        // brand badge
        fill = pal.badge
        beginPath()
        roundRect(38f, 84f, 106f, 62f, 6f)
        fill()
        stroke = Color.of("#1a1a1a")
        lineWidth = 1.5f
        stroke()
        if (showText) {
            val badgeInk = Color.of("#1a1a1a")
            label("PLAY", 91f, 84f + 29f, 26f, 800, badgeInk, align = Paint.Align.CENTER, spacing = -1f)
            label("& WATCH", 91f, 84f + 54f, 22f, 800, badgeInk, align = Paint.Align.CENTER, spacing = -0.5f)
            label("Magnetite", 91f, 84f + 88f, 17f, 700, badgeInk, align = Paint.Align.CENTER, spacing = 0.3f, face = Typeface.SERIF)
        }

        // GAME A / GAME B / TIME buttons
        for ((name, y) in listOf("GAME A" to 72f, "GAME B" to 132f, "TIME" to 193f)) {
            fill = pal.shell
            beginPath()
            roundRect(733f, y - 20f, 54f, 38f, 19f)
            fill()
            fill = pal.btn
            beginPath()
            roundRect(733f + 6f, y - 14f, 54f - 12f, 38f - 12f, 13f)
            fill()
            if (showText) label(name, 733f + 26f, y + 38f, 13f, 600, ink, align = Paint.Align.CENTER, spacing = 0.4f)
        }

        // ALARM LED + ACL LED
        for ((name, y, on) in listOf(
            Triple("ALARM", 102f, clk - alarm < 0.22f),
            Triple("ACL", 162f, lossless),
        )) {
            fill = if (on) pal.red else Color.of("#7d7d78")
            beginPath()
            circle(819f, y, 8f)
            fill()
            stroke = Color.of("#3a3a38")
            lineWidth = 2f
            stroke()
            if (showText) label(name, 819f, y + 24f, 10.5f, 600, ink, align = Paint.Align.CENTER, spacing = 0.4f)
        }

        // ── left / right buttons, pressed by the channel levels ──────────────────────────────────────────────────
        for ((cx, on, name) in listOf(
            Triple(98f, rawLeftLevel, "\u25c4 LEFT"),
            Triple(773f, rawRightLevel, "RIGHT \u25ba"),
        )) {
            // Levels from 0.5 to 1 map to a press from 0 to 1. Example: level 0.8 gives press 0.6,
            // so the cap drops 1.8 units and shrinks by 0.9.
            val press = if (on > 0.5f) (on - 0.5f) * 2f else 0f

            fill = pal.shell
            beginPath()
            circle(cx, 372f, 41f)
            fill()
            fill = fade(BLACK, 0.25f)
            beginPath()
            circle(cx, 374f, 32f)
            fill()
            fill = pal.red
            beginPath()
            circle(cx, 372f + press * 3f, 31f - press * 1.5f)
            fill()
            // red button sheen
            fill = fade(0xFFFFFFFF.toInt(), 0.28f)
            beginPath()
            ellipse(cx - 7f, 362f + press * 3f, 13f, 8f, 0f, TAU)
            fill()
            if (showText) label(name, if (cx < 400f) 100f else 773f, 444f, 15f, 800, ink, align = Paint.Align.CENTER, spacing = 0.6f)
        }

    }

    private fun Cv.lcd(
        live: FloatArray,
        low: Float,
        showText: Boolean,
        lossless: Boolean,
        tt: Float,
    ) {
        // Frame index of a jump since it started.
        fun frame(t: Float, j: Jump): Int = floor((t - j.t0) / STEP).toInt()

        // Position of a figure: x moves from the helicopter to its lane over the first three frames, y falls 20 per frame.
        fun where(lane: Int, k: Int): Pair<Float, Float> =
            (LANES[lane] - HX) * min(1f, k / 3f) + HX to k * 20 + 46f

        val clk = this@Gamewatch.clk
        // Treble sways the palms.
        val treble = mean(live, 18, 30)

        // Inactive segments are drawn faintly, lit ones in full LCD ink.
        val lDim = fade(BLACK, GHOST)
        val lInk = LCD_INK

        // ── sea + palms (decorative, beneath everything) ────────────────────────────────────────────────────────
        keep {
            alpha = 0.5f
            val sea = SEA
            fill = sea
            fillRect(0f, WATER, 412f, 60f)
            stroke = sea
            lineWidth = 2f
            alpha = 0.9f
            var y = 212f
            while (y < 262f) {
                beginPath()
                // Each row zigzags ±2 every 12 units; the rows sit at y 212 to 260.
                for (s in 0..412 step 12) {
                    lineTo(s.toFloat(), (if (s / 12 % 2 == 1) 2f else -2f) + y)
                }
                stroke()
                y += 12f
            }
            alpha = 0.65f
            // The sway amplitude is 0.36·treble radians; the two palms use different speeds and
            // phases.
            palm(22f, 112f, 1f, sin(7f * clk) * 0.12f * treble * 3f)
            palm(392f, 150f, -1f, sin(1f + 6f * clk) * 0.12f * treble * 3f)
        }

        // ── ghost segments ──────────────────────────────────────────────────────────────────────────────────────
        keep {
            fill = LCD_INK
            stroke = LCD_INK
            round = true
            alpha = GHOST
            // Every figure position is drawn at GHOST alpha, so unlit LCD segments stay faintly
            // visible as on real hardware.
            for (lane in 0 until 3) {
                for (phase in 0 until 8) {
                    val (sx, sy) = where(lane, phase)
                    parachutist(sx, sy, phase, 0f)
                }
                boat(LANES[lane], 204f, 0f)
            }
            for (sx in floatArrayOf(90f, 200f, 310f)) shark(sx, 258f, 0.5f)
            helicopter(HX, HY, true)
            helicopter(HX, HY, false)
        }

        // ── the LCD clock face ──────────────────────────────────────────────────────────────────────────────────
        clockFace(44f, 8f, 30f, 0f, lDim, lDim, true)
        clockFace(44f, 8f, 30f, tt, lInk, lDim)

        // ── lit things ──────────────────────────────────────────────────────────────────────────────────────────
        fill = lInk
        stroke = lInk
        round = true
        lineWidth = 2.6f

        // The helicopter bobs 2 units while low exceeds 0.5, and its rotor pose toggles every
        // eighth of a second.
        helicopter(HX, 36f + if (low > 0.5f) 2f else 0f, floor(8f * clk).toInt() % 2 == 1)

        // The boat moves to the lane of the oldest jumper past the third frame.
        val inLane = jumps.filter { frame(clk, it) >= 3 }
        boatLane = inLane.minByOrNull { it.t0 }?.lane ?: boatLane
        // It dips while a jumper has landed in its lane.
        val dip = if (jumps.any { frame(clk, it) >= 7 && it.lane == boatLane }) 3f else 0f
        boat(LANES[boatLane], 204f + dip, (floor(5f * clk).toInt() % 2).toFloat())

        for (j in jumps) {
            val step = frame(clk, j)
            // Frame 7 counts as landed and is not drawn; pruning at 2.08 s keeps step at most 7.
            if (step < 7) {
                val (sx, sy) = where(j.lane, step)
                parachutist(sx, sy, step, (floor(6f * clk).toInt() % 2).toFloat())
            }
        }
        // One shark per lane, raised by its band of the spectrum.
        val sx = floatArrayOf(90f, 200f, 310f)
        for (lane in 0 until 3) {
            // The lanes read bands 4–8, 9–13 and 14–18, scaled by 1.3. A shark appears only above
            // 0.18.
            val r = mean(live, 4 + lane * 5, 9 + lane * 5) * 1.3f
            if (r > 0.18f) shark(sx[lane], 260f, clamp01(r))
        }

        round = false
        if (showText) {
            label("AM", 24f, 30f, 12f, 700, lInk, spacing = 0.3f)
            // Both labels are drawn faintly, then the one matching lossless is redrawn lit.
            label("GAME A", 6f, 262f, 11f, 700, fade(lInk, 0.15f), spacing = 0.3f)
            label("GAME B", 406f, 262f, 11f, 700, fade(lInk, 0.15f), align = Paint.Align.RIGHT, spacing = 0.3f)
            if (lossless) label("GAME A", 6f, 262f, 11f, 700, lInk, spacing = 0.3f)
            else label("GAME B", 406f, 262f, 11f, 700, lInk, align = Paint.Align.RIGHT, spacing = 0.3f)
        }
    }

    private companion object {
        /**
         * FALL frames of STEP seconds each set a jump's lifetime.
         */
        const val FALL = 8
        const val GHOST = 0.07f
        const val HX = 330f
        const val HY = 36f
        const val STEP = 0.26f
        const val WATER = 206f

        val LANES = floatArrayOf(96f, 188f, 280f)
        val TAU = 6.2831855f
        val LCD_INK = Color.of("#1c1c18")
        val LCD_1 = Color.of("#b4b09c")
        val LCD_2 = Color.of("#d8d6c4")
        val SEA = Color.of("#3f8fc0")
        val PALM = Color.of("#2f8f4a")
        val BLACK = 0xFF000000.toInt()

        // Lit segments per digit 0–9.
        val SEGMENTS = arrayOf("abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg")
    }
}
