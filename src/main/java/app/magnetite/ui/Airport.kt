package app.magnetite.ui

import android.graphics.Paint
import app.magnetite.R
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.min

/**
 * Airport poster: a runway chart with signal strips drawn along its
 * runways; a plane flies the track's route as it plays; the bars east
 * of runway 17L-35R show 30 bands with their peaks.
 */
class Airport : Poster() {

    private val meters = Meas(30, attack = 0.08f, release = 0.45f,
        pkDecay = 0.4f, lvSecs = 0.3f)
    /**
     * Starts past the 0.6 s ring window so no ring shows before the first onset.
     */
    private var ping = 9f

    // Green clearly above both red and blue
    private fun greenish(c: Int): Boolean {
        val (r, g, b) = Color.rgb(c)
        return g > r + 4 && g > b + 4
    }

    override fun draw(ctx: PosterCtx) {
        val c = ctx.g
        val look = PosterLook(mapOf("a" to "#c4247a"))
        val showText = begin(c, ctx.w, ctx.h, look.get("paper"))
        val p = look.get("paper")
        val i = look.get("ink")
        // On dark paper: lime if the paper is greenish, else amber; on light paper the look's "a"
        val accent = if (isDark(p))
            (if (greenish(p)) 0xFFD7FF6A.toInt() else 0xFFFFB21E.toInt()) else look.get("a")

        val lv = meters.update(ctx)
        ping += ctx.dt
        // An onset restarts the ping ring at zero; otherwise it grows by frame time and stops
        // drawing after 0.6 s.
        if (meters.onset) ping = 0f

        // Chart, tinted with ink
        PosterAssets.bitmap(R.raw.poster_airport_chart, ctx.sync)?.let { c.image(it, 39.049408f, 0f, 521.9012f, 800f, i) }

        c.round = true
        // Runway 17R-35L: left level
        tubeStrip(c, apX(248.5f), apY(809f), apX(248.5f), apY(292f),
            frac = clamp01(meters.l * 1.1f), accent, i)
        // Runway 17L-35R: right level
        tubeStrip(c, apX(508.5f), apY(824f), apX(508.5f), apY(308f),
            frac = clamp01(meters.r * 1.1f), accent, i)
        // Runway 18-36: peak
        tubeStrip(c, apX(217.5f), apY(687f), apX(217.5f), apY(528f),
            frac = clamp01(meters.peak * 1.25f), accent, i)
        // Runway 13-31: loudness
        tubeStrip(c, apX(90f), apY(317f), apX(355f), apY(583f),
            frac = clamp01(meters.lv * 1.6f), accent, i)

        // The route this track flies
        val route = AP_ROUTES[routeFor(ctx.track)]
        val rx = apX(route[0]); val ry = apY(route[1])
        val rx2 = apX(route[2]); val ry2 = apY(route[3])
        // Keeps the plane between 3% and 97% of the route, so at progress 0 it sits 0.03 along,
        // never on the endpoint; progress is clamped first.
        val frac = clamp01(ctx.progress) * 0.94f + 0.03f
        val planeX = rx + (rx2 - rx) * frac
        val planeY = ry + (ry2 - ry) * frac
        c.round = true
        c.stroke = accent
        c.lineWidth = 3f
        c.beginPath(); c.moveTo(rx, ry); c.lineTo(planeX, planeY); c.stroke()
        plane(c, planeX, planeY, kotlin.math.atan2(ry2 - ry, rx2 - rx), accent, p)

        // East of 17L-35R: one bar per band, with its peak dot
        c.round = false
        for (k in 0 until 30) {
            // Spaces the 30 bars evenly up from 818, about 17.24 units apart, ending near 318.
            val y = apY(818f - k * 17.241379f)
            val x0 = apX(520f)
            c.alpha = 0.28f; c.stroke = i; c.lineWidth = 1f
            seg(c, x0, y, x0 + 26f, y)
            c.alpha = 1f; c.stroke = accent; c.lineWidth = 2.6f
            seg(c, x0, y, x0 + clamp01(lv[k] * 1.25f) * 26f, y)
            c.fill = accent
            dot(c, x0 + clamp01(meters.pk[k] * 1.25f) * 26f, y, 1.8f)
            c.fill()
        }

        // Glow pulsing with the meters, then a row of band lights
        c.fill = accent; c.alpha = 0.5f * meters.on
        c.beginPath(); c.ellipse(apX(410f), apY(492f), 43.243244f, 10.4380245f, 0f, 7f); c.fill()
        for (k in 0 until 12) {
            // Maps 12 lights onto 30 bands: light 5 reads bands 12 and 13; hi is capped at 29 so
            // the last pair stays in range.
            val lo = floor(k * 30 / 12f).toInt()
            val hi = min(29, lo + 1)
            // A light is on when its two bands' summed level, scaled by 0.7, exceeds 0.35.
            val on = (lv[lo] + lv[hi]) * 0.7f > 0.35f
            c.alpha = if (on) 1f else 0.3f
            c.fill = if (on) accent else i
            dot(c, apX(360f + k * 9.4f), apY(510f), 1.7f)
            c.fill()
        }
        c.alpha = 1f
        // Ping: an onset expands a fading ring
        if (ping < 0.6f) {
            // Ring fades out linearly and grows from radius 3 to about 25.8 over its 0.6 s life.
            c.alpha = 1f - ping / 0.6f; c.stroke = accent; c.lineWidth = 1.6f
            dot(c, apX(334f), apY(437f), 3f + ping * 38f); c.stroke(); c.alpha = 1f
        }

        // Metadata panel
        if (showText) {
        val t = Say(ctx.track)
        // With no title the name stands in, and then the subtitle drops the name to avoid showing
        // it twice.
        val name = t.title.ifEmpty { t.name }
        val sub = nonEmpty(", ", if (t.title.isNotEmpty()) t.name else "", t.album).uppercase()
        val big = c.fitW(name, 700, 178f, 17f, 11f, 1f)
        val dur = ctx.track?.duration?.toFloat() ?: 0f
        // Title and subtitle, top and bottom
        put(c, name, apX(668f), apY(58f), big, i, 700, Paint.Align.RIGHT)
        put(c, sub, apX(668f), apY(76f), 9.5f, i, 500, Paint.Align.RIGHT)
        put(c, sub, apX(668f), apY(1004f), 9.5f, i, 500, Paint.Align.RIGHT)
        put(c, name, apX(668f), apY(1023f), big, i, 700, Paint.Align.RIGHT)
        // Flight strip: format, dynamic range, length, track number
        val kv = listOf("FORMAT" to true, t.fmt to false, "DYNAMIC RANGE" to true, t.dr to false,
            "LENGTH" to true, t.dur to false, "TRACK" to true, t.no to false)
        // Labels (head true) are bold 700, values 500, alternating down the strip 14 units apart.
        kv.forEachIndexed { k, (s, head) ->
            put(c, s, apX(36f), apY(100f + k * 14f), 8.2f, i, if (head) 700 else 500)
        }
        put(c, nonEmpty(" ", t.album, t.year).uppercase(), apX(134f), apY(102f), 8.2f, i)
        listOf("RWY 17R-35L LEFT   RWY 17L-35R RIGHT", "RWY 13-31 LOUDNESS   RWY 18-36 PEAK",
            "BARS EAST OF 17L-35R: 30 BANDS").forEachIndexed { k, s ->
            put(c, s, apX(134f), apY(124f + k * 14f), 7.4f, i)
        }
        // Observations: levels in dB
        put(c, "LEVELS (DB)", apX(44f), apY(878f), 8.2f, i, 700)
        listOf("RWY 17R-35L" to dbText(ctx.lv.rmsL), "RWY 17L-35R" to dbText(ctx.lv.rmsR),
            "RWY 13-31" to dbText((ctx.lv.rmsL + ctx.lv.rmsR) / 2), "RWY 18-36" to dbText(maxOf(ctx.lv.peakL, ctx.lv.peakR)))
            .forEachIndexed { k, (a, b) ->
                put(c, a, apX(44f), apY(896f + k * 15f), 8.2f, i)
                put(c, b, apX(230f), apY(896f + k * 15f), 8.2f, i, 500, Paint.Align.RIGHT)
            }
        // Edge marks, rotated along both sides
        c.keep { translate(apX(18f), apY(540f)); rotate(-(Math.PI.toFloat() / 2)); put(c, nonEmpty(" · ", t.fmt, t.dr, t.dur), 0f, 3f, 8f, i, 500, Paint.Align.CENTER, 0.8f) }
        // Elapsed time shows only when the track has a positive duration.
        c.keep { translate(apX(686f), apY(540f)); rotate(Math.PI.toFloat() / 2); put(c, nonEmpty(" · ", if (t.no.isNotEmpty()) "TRACK ${t.no}" else "", t.year, if (dur > 0f) clock(ctx.progress * dur) else ""), 0f, 3f, 8f, i, 500, Paint.Align.CENTER, 0.8f) }
        }   // end if (showText)
        // Pairs with begin(); the panel is skipped when showText is false, yet this restore always
        // runs.
        c.restore()
    }

    // Signal-bar projection: dashed center line between two dotted rails
    private fun tubeStrip(c: Cv, ax: Float, ay: Float, bx: Float, by: Float,
                                  frac: Float, accent: Int, i: Int) {
        val dx = (bx - ax); val dy = (by - ay)
        val len = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // A zero-length strip would divide by zero here; all strips drawn have distinct ends.
        val ux = dx / len; val uy = dy / len
        // One rail dot per 6.6 units, each placed at its segment's midpoint, (k + 0.5) / n.
        val n = floor(len / 6.6f).toInt()
        c.round = false
        // The dash is cleared right after this stroke so it does not leak into the dots or later
        // drawing.
        c.stroke = accent; c.lineWidth = 2.4f; c.dash = floatArrayOf(5f, 4f)
        c.beginPath(); c.moveTo(ax, ay); c.lineTo(ax + dx * frac, ay + dy * frac); c.stroke(); c.dash = null
        // Unlit base: faint small ink dots
        c.fill = i; c.alpha = 0.3f; c.beginPath()
        for (k in 0 until n) {
            val t = (k + 0.5f) / n
            // Dots before frac are drawn lit by the next loop; the two loops split every dot
            // exactly once.
            if (t < frac) continue
            // Offsets 7.2 units along the perpendicular (-uy, ux), once on each side of the center
            // line.
            for (s in intArrayOf(-1, 1)) c.circle(ax + dx * t - uy * s * 7.2f, ay + dy * t + s * ux * 7.2f, 1.1f)
        }
        c.fill(); c.alpha = 1f
        // Lit dots, larger
        c.fill = accent; c.beginPath()
        for (k in 0 until n) {
            val t = (k + 0.5f) / n
            if (t >= frac) continue
            for (s in intArrayOf(-1, 1)) c.circle(ax + dx * t - uy * s * 7.2f, ay + dy * t + s * ux * 7.2f, 1.7f)
        }
        c.fill()
    }

    // The plane: accent body with a paper outline, rotated to its route
    private fun plane(c: Cv, cx: Float, cy: Float, ang: Float, accent: Int, p: Int) {
        c.keep {
            // The outline below is in plane units, nose at +x, so the heading angle from atan2
            // points it along the route.
            translate(cx, cy); rotate(ang); c.c.scale(1.25f, 1.25f)
            shape(c, 13f, 0f, 3f, -2.2f, -2f, -13f, -5.5f, -13f, -3.6f, -2.2f, -9f,
                -1.4f, -10.5f, -5f, -13f, -5f, -12f, 0f, -13f, 5f, -10.5f, 5f, -9f, 1.4f,
                -3.6f, 2.2f, -5.5f, 13f, -2f, 13f, 3f, 2.2f)
            closePath()
            fill = accent; lineWidth = 1f; stroke = p; fill(); stroke()
        }
    }
}
