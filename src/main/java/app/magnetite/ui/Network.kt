/*
 * Draws a rail-network poster driven by the live band levels. Each frame it smooths the bands into
 * bars and keeps per-line decaying peaks in `pk`; both persist between frames. Inside a rotated
 * and scaled transform, each route is stroked faintly in ink and then lit in its line colour in
 * proportion to that line's level. The current track's line also follows playback progress, and a
 * head dot sits on each line's longest route. An ink bitmap is laid over the map, and the text and
 * legend are drawn only when `begin` returns true.
 */
package app.magnetite.ui

import android.graphics.Paint
import android.graphics.PathMeasure
import app.magnetite.R
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min

/** Rail network: every route drawn faint and lit by its band level, the
 *  current track's line following the playhead, a head dot on each line,
 *  the ink map overlay, then the legend. */
class Network : Poster() {
  private val bars = Bars(NW_ORDER.size)
  private val pk = FloatArray(NW_ORDER.size)
  private val pos = FloatArray(2)

  override fun draw(ctx: PosterCtx) {
    val g = ctx.g
    val look = PosterLook(emptyMap())
    val paper = look.get("paper"); val ink = look.get("ink")
    val named = begin(g, ctx.w, ctx.h, paper)
    val col = if (isDark(paper)) NW_COLOR_DARK else NW_COLOR
    val f = bars.update(ctx.bands, ctx.dt, 40f, 0.15f, 0.5f)
    // Peak hold decays by 0.18 per second but never falls below the current bar; at dt = 0.016 it
    // drops about 0.003 per frame.
    for (i in NW_ORDER.indices) pk[i] = max(f[i], pk[i] - ctx.dt * 0.18f)
    val currentLine = lineFor(ctx.track)
    // Maps progress into 0.02..0.98, so progress 0 gives 0.02 and keeps the head off the exact
    // route ends.
    val pf = clamp01(ctx.progress) * 0.96f + 0.02f
    // The 1.5 gain saturates early: a bar of 0.67 already reaches 1.
    val lvl = NW_ORDER.mapIndexed { i, l -> l to clamp01(f[i] * 1.5f) }.toMap()
    val pkl = NW_ORDER.mapIndexed { i, l -> l to clamp01(pk[i] * 1.5f) }.toMap()

    g.keep {
      translate(300f, 412f); rotate(-PI.toFloat() / 2f); scale(0.42f); translate(-830.047f, -501.844f)
      keep {
        translate(-4368.7188f, -728.25f); round = true
        for (t in NW_ROUTES) {
          lineWidth = t.width; dash = if (t.dashed) floatArrayOf(4f, 4f) else null
          stroke = ink; alpha = 0.16f; strokePath(t.path); alpha = 1f
          // Only the current line's longest route takes the max with progress, so it never shows
          // less than the playhead.
          val on = if (t === NW_LONGEST[currentLine] && t.line == currentLine) maxOf(lvl.getValue(t.line), pf) else lvl.getValue(t.line)
          stroke = col.getValue(t.line)
          // Dashed routes brighten through alpha from 0.25 to 1. Solid routes use a dash with on =
          // length × level and off = 2 × length, so only that leading fraction is drawn.
          if (t.dashed) { alpha = 0.25f + on * 0.75f; strokePath(t.path); alpha = 1f }
          else { dash = floatArrayOf(t.length * on, t.length * 2f); strokePath(t.path) }
        }
        // Clears the dash so the head dots below draw solid.
        dash = null
        // head dot on each line's longest route
        for ((ln, t) in NW_LONGEST) {
          val v = clamp01(if (ln == currentLine) pf else pkl.getValue(ln))
          val meas = t.measure
          // The min keeps the distance within the measured path; if getPosTan fails, that line
          // gets no dot.
          if (meas.getPosTan(min(t.length * v, meas.length), pos, null)) {
            val cur = ln == currentLine
            fill = paper; dot(g, pos[0], pos[1], if (cur) 11f else 6f); g.fill()
            lineWidth = if (cur) 5f else 3f; stroke = col.getValue(ln); g.stroke()
            if (cur) { fill = col.getValue(ln); dot(g, pos[0], pos[1], 3.6f); g.fill() }
          }
        }
      }
      // When the bitmap comes back null, the overlay is skipped.
      PosterAssets.bitmap(R.raw.poster_berlin_ink, ctx.sync)?.let { image(it, 0f, 0f, 1660.094f, 1003.688f, ink) }
    }
    g.round = false

    if (named) {
      // durS is 0 when there is no track or duration, which blanks the time label.
      val say = Say(ctx.track); val durS = ctx.track?.duration?.toFloat() ?: 0f; val dim = fade(ink, 0.6f)
      g.name(say.title.ifEmpty { say.name }, 30f, 56f, 520f, 34f, ink, 700, spacing = -0.6f)
      g.put(nonEmpty(" \u00b7 ", if (say.title.isNotEmpty()) say.name else "", say.album, say.year), 30f, 74f, 12f, dim, 500, track = 0.2f)
      g.put(nonEmpty(" \u00b7 ", say.fmt, say.dr), 570f, 36f, 12f, dim, 500, Paint.Align.RIGHT, 0.2f)
      for ((k, l) in NW_ORDER.withIndex()) {
        val cx = 30f + k * 60f
        g.fill = col.getValue(l); g.beginPath(); g.roundRect(cx, 768f, 26f, 14f, 3f); g.fill()
        g.put(l, cx + 13f, 779f, 10f, -1, 700, Paint.Align.CENTER)
        if (l == currentLine) { g.fill = ink; shape(g, cx + 13f, 784f, cx + 8f, 790f, cx + 18f, 790f); g.closePath(); g.fill() }
      }
      g.put("BASS", 30f, 794f, 8f, dim, 600, track = 1.5f)
      g.put("HIGHS", 536f, 794f, 8f, dim, 600, Paint.Align.RIGHT, 1.5f)
      // The time label shows only when the duration is known.
      g.put(if (durS > 0f) "TIME  ${clock(ctx.progress * durS)} / ${clock(durS)}" else "", 283f, 794f, 8f, dim, 600, Paint.Align.CENTER, 1.5f)
      g.put("Map: Mapper42, CC BY-SA 4.0, Wikimedia Commons (modified)", 570f, 52f, 6.5f, dim, 700, Paint.Align.RIGHT)
    }
    g.restore()
  }
}
