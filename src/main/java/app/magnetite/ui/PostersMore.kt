/*
 * Helpers and fixed tables for drawing posters on a Cv painter: averaging and interpolating level
 * arrays, building and stroking paths, fitting text to a width, and walking polylines by distance.
 * A track hash picks a route index and a network line for a track, so one track always gets the
 * same choice. Constant tables hold map routes with line colors, a camera outline with its scales,
 * a pylon dot grid, airport routes, and test-card colors. junctionField is the only mutable state:
 * it decodes a bitmap into parallel pixel arrays and caches the result in cachedField.
 */
package app.magnetite.ui

import android.graphics.Paint
import app.magnetite.R
import app.magnetite.data.Track
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

private const val FIELD_W = 690
private const val FIELD_H = 1188

/**
 * Averages v over [from, to), scales by gain and clamps to 0..1; to must exceed from and both must
 * lie within v. Example: values 0.2 and 0.4 give a mean of 0.3, times 1.5 is 0.45.
 */
internal fun groupOf(v: FloatArray, from: Int, to: Int, gain: Float = 1.5f): Float {
    var s = 0f
    for (j in from until to) s += v[j]
    return clamp01(s / (to - from) * gain)
}

/**
 * Unlike shape and dot, this strokes the segment itself; the other two only build the path and
 * leave painting to the caller.
 */
internal fun seg(c: Cv, x0: Float, y0: Float, x1: Float, y1: Float) = with(c) {
    beginPath(); moveTo(x0, y0); lineTo(x1, y1); stroke()
}
/**
 * p is read as x,y pairs; the first pair is the move point and every later pair adds a line.
 */
internal fun shape(c: Cv, vararg p: Float) = with(c) {
    beginPath(); moveTo(p[0], p[1]); var i = 2
    while (i < p.size) { lineTo(p[i], p[i + 1]); i += 2 }
}
/**
 * Starts a new path holding only this circle, so earlier subpaths are not painted with it.
 */
internal fun dot(c: Cv, x: Float, y: Float, r: Float) = with(c) {
    beginPath(); circle(x, y, r)
}
internal fun Cv.put(s: String, x: Float, y: Float, size: Float, color: Int,
                    weight: Int = 500, align: Paint.Align = Paint.Align.LEFT, track: Float = 0f) {
    // Returns before fontW, so an empty string leaves the painter's font settings untouched.
    if (s.isEmpty()) return
    fontW(size, weight, track); text(s, x, y, color, align)
}
// The same, for callers that pass the painter first.
@JvmName("putOn") internal fun put(c: Cv, s: String, x: Float, y: Float, size: Float, color: Int, weight: Int = 500,
                 align: Paint.Align = Paint.Align.LEFT, track: Float = 0f) = c.put(s, x, y, size, color, weight, align, track)

// Measure-and-shrink: reduce the size until s fits maxW (down to min), without painting.
internal fun Cv.fitW(s: String, weight: Int, maxW: Float, start: Float,
                    min: Float = 10f, step: Float = 2f, spacing: Float = 0f): Float {
    // The font is set before the first measure so the check uses the start size. The loop tests
    // size > min before stepping, so it can end below min: from 15 with step 2 and min 10, an
    // overlong string goes 13, 11, then 9.
    var size = start; fontW(size, weight, spacing)
    while (size > min && measure(s) > maxW) { size -= step; fontW(size, weight, spacing) }
    return size
}
// One line that shrinks to fit maxW (down to min); optionally uppercase.
internal fun Cv.name(s: String, x: Float, y: Float, maxW: Float, size: Float,
                    color: Int, weight: Int = 700, caps: Boolean = false,
                    spacing: Float = 0f, align: Paint.Align = Paint.Align.LEFT,
                    min: Float = 10f): Float {
    // Returns 0 when nothing is drawn; otherwise it returns the size that fitW chose.
    if (s.isEmpty()) return 0f
    val str = if (caps) s.uppercase() else s
    // The fitted string is the uppercased one, so capital widths are what must fit maxW; fitW
    // leaves that size on the painter for the text call.
    val fitted = fitW(str, weight, maxW, size, min, spacing = spacing)
    text(str, x, y, color, align)
    return fitted
}

// Join the non-empty parts with a separator.
internal fun nonEmpty(sep: String, vararg s: String) = s.filter { it.isNotEmpty() }.joinToString(sep)

// The deterministic track hash behind routeFor and lineFor.
private fun trackHash(t: Track?): Long {
    // Null tracks and null fields add nothing. The parts are joined with no separator, so artist
    // "ab" with title "c" hashes the same as "a" with "bc".
    val str = (t?.artist ?: "") + (t?.title ?: "") + (t?.number ?: "")
    var h = 7
    // Int arithmetic wraps on overflow, so long strings still give a defined value.
    for (ch in str) h = h * 31 + ch.code
    h = h xor (h ushr 15)
    h *= -2048144777
    h = h xor (h ushr 13)
    // The mask turns the signed Int into a non-negative Long, so a % n result always lies in
    // 0..n-1.
    return h.toLong() and 0xffffffffL
}

/**
 * Gives 0..3 for a track; a null track still maps to a fixed value.
 */
fun routeFor(track: Track?): Int = (trackHash(track) % 4).toInt()


/**
 * Pairs the flat values into points; a trailing odd value is dropped by the integer division.
 */
private fun pts(vararg p: Float): Array<FloatArray> =
    Array(p.size / 2) { floatArrayOf(p[2 * it], p[2 * it + 1]) }

// Quadratic bezier from a to b with control point c, n+1 points.
private fun quad(a: FloatArray, c: FloatArray, b: FloatArray, n: Int = 18): Array<FloatArray> =
    Array(n + 1) { i ->
        val t = i / n.toFloat(); val u = 1 - t
        // At t = 0 this is a and at t = n/n = 1 it is b, so both ends are exact; the default n of
        // 18 gives 19 points.
        floatArrayOf(u * u * a[0] + 2 * u * t * c[0] + t * t * b[0],
            u * u * a[1] + 2 * u * t * c[1] + t * t * b[1])
    }

/**
 * Sums the straight segment lengths; with fewer than two points the result is 0.
 */
internal fun plen(p: Array<FloatArray>): Float {
    var l = 0f
    for (i in 1 until p.size) l += Math.hypot((p[i][0] - p[i - 1][0]).toDouble(),
        (p[i][1] - p[i - 1][1]).toDouble()).toFloat()
    return l
}

// Point at distance dist along the polyline (clamped to the end).
internal fun along(p: Array<FloatArray>, dist: Float): FloatArray {
    // Walks the segments and subtracts each length until the remaining distance falls inside one,
    // then interpolates there. Example: points (0,0), (3,4), (3,10) with dist 7 give 2 left after
    // the first segment of length 5, so t is 2/6 and the result is (3,6).
    var d = dist
    for (i in 1 until p.size) {
        val len = Math.hypot((p[i][0] - p[i - 1][0]).toDouble(),
            (p[i][1] - p[i - 1][1]).toDouble()).toFloat()
        if (d <= len) {
            val t = d / len
            return floatArrayOf(p[i - 1][0] + (p[i][0] - p[i - 1][0]) * t,
                p[i - 1][1] + (p[i][1] - p[i - 1][1]) * t)
        }
        d -= len
    }
    // Past the end, the last point's own array is returned, not a copy.
    return p[p.size - 1]
}

/**
 * Only builds the polyline path; the caller strokes or fills it.
 */
internal fun trace(c: Cv, p: Array<FloatArray>) = with(c) {
    beginPath()
    for ((i, q) in p.withIndex()) if (i > 0) lineTo(q[0], q[1]) else moveTo(q[0], q[1])
}


// U-lines: SVG path data per route with its length; NW_LONGEST holds the longest route of each line.

internal val NW_ROUTES = listOf(
    NwRoute("U5", 8f, false, 970.5f, "m 5108.9751,1174.2292 c 0,0 591.1222,2e-4 600.2262,2e-4 9.104,0 14.1007,5.8084 14.1007,5.8084 l 56.621,56.6212 c 0,0 4.7336,5.8088 14.1028,5.8089 9.3692,0 14.2304,-5.9221 14.2304,-5.9221 l 171.8271,-171.8269"),
    NwRoute("U8", 8f, false, 666.4f, "M 5386.7812,1537.8275 V 1153.795 c 0,0 0.574,-7.6404 -5.8635,-14.0779 -3.2842,-3.2841 -88.7947,-88.795 -188.5758,-188.57603"),
    NwRoute("U6", 8f, false, 834.2f, "m 5269.0224,1666.8405 v -498.6816 c 0,0 0.574,-7.6403 -5.8635,-14.0778 -6.4375,-6.4375 -226.1742,-226.17432 -226.1742,-226.17432"),
    NwRoute("U6", 4f, true, 153f, "m 5038.7739,929.92796 c -6.4375,-6.4375 -108.1742,-108.17432 -108.1742,-108.17432"),
    NwRoute("U7", 8f, false, 812.7f, "m 5053.8075,1447.536 53.5478,-2e-4 c 0,0 7.6468,0.6134 14.1269,-5.8668 26.3834,-26.3835 76.4211,-76.4207 76.4211,-76.4207 0,0 5.0603,-5.8483 14.1643,-5.8483 0,0 7.8339,-0.4179 14.1464,5.8945 6.3127,6.3125 57.4028,57.7563 57.4028,57.7563 0,0 4.8894,5.8269 14.1392,5.8266 9.2501,3e-4 128.3917,10e-5 128.3917,10e-5 0,0 7.7924,-0.5044 14.136,5.8395 6.3439,6.3436 256.4139,256.4139 256.4139,256.4139"),
    NwRoute("U7", 8f, false, 912.9f, "m 5080.2396,1447.5231 h -232.68 c 0,0 -7.7436,0.5695 -14.1738,-5.8606 -6.4304,-6.4305 -24.5872,-24.5873 -24.5872,-24.5873 0,0 -5.8935,-4.9886 -5.8935,-14.1762 v -243.682 c 0,0 0.464,-7.7892 -5.8116,-14.0647 -6.2755,-6.2756 -12.551,-5.9221 -14.2304,-5.922 -1.6795,-10e-5 -338.7044,-10e-5 -338.7044,-10e-5"),
    NwRoute("U9", 8f, false, 318.8f, "m 4901.2653,1623.5379 c 0,0 34.4558,-34.4558 40.831,-40.8308 6.375,-6.375 5.8321,-14.1121 5.8321,-14.1121 v -245.4154"),
    NwRoute("U9", 8f, false, 485.3f, "m 4947.9284,1334.5938 v -133.1046 c 0,0 -0.663,-7.635 5.8336,-14.1315 l 237.8972,-237.89721"),
    NwRoute("U8", 8f, false, 236f, "m 5084.0858,756.08708 v 78.56239 c 0,0 -0.574,7.64044 5.8635,14.07794 3.2842,3.28422 0.4636,0.46339 100.2446,100.24447"),
    NwRoute("U3", 8f, false, 1007.3f, "m 4664.7384,1671.2355 317.7876,-317.7877 c 0,0 5.2643,-5.8695 14.1706,-5.8695 8.9063,0 542.1549,0 542.1549,0"),
    NwRoute("U1", 8f, false, 659.3f, "m 4880.2939,1335.6442 659.2502,2e-4"),
    NwRoute("U2", 8f, false, 419.9f, "m 4803.3694,1260.4551 c 70.6487,-10e-5 113.8576,-10e-5 117.5589,-10e-5 9.1251,-10e-5 14.1385,5.8283 14.1385,5.8283 l 52.1155,52.1155 c 0,0 5.2646,5.8696 14.1707,5.8694 2.3364,10e-5 40.1973,2e-4 68.1435,2e-4 0,0 7.1953,-0.1555 12.7962,5.4429 l 38.1975,38.1975 c 0,0 5.1767,5.864 14.114,5.8641 8.9374,0 13.6874,-5.375 14.1876,-5.875 0.5001,-0.5001 5.8126,-5.3125 5.8122,-14.1249 0,-3.7054 0.088,-13.6545 0.088,-13.6135"),
    NwRoute("U2", 8f, false, 243.3f, "m 4801.6015,1260.4548 c -101.9792,0 -126.3024,0 -126.3024,0 0,0 -7.4734,0.861 -14.1468,-5.8124 -6.6733,-6.6733 -71.6117,-71.6119 -71.6117,-71.6119"),
    NwRoute("U2", 8f, false, 184.8f, "m 5154.605,1336.1594 c 0,-20.2688 0,-59.938 0,-59.938 0,0 -0.2552,-8.049 5.8383,-14.1429 6.0938,-6.0937 13.1251,-5.8749 14.1876,-5.8749 0.549,0 57.2178,0 93.4176,0"),
    NwRoute("U2", 8f, false, 377.8f, "m 5252.7607,1256.2036 c 31.6906,10e-5 43.7308,0 43.7308,0 0,0 7.9799,0.326 14.1048,-5.7992 6.1249,-6.1251 122.4735,-122.4736 122.4735,-122.4736 0,0 5.8331,-5.1409 5.8332,-14.1123 0,-8.9715 -1e-4,-129.53908 -1e-4,-129.53908"),
    NwRoute("U4", 8f, false, 181.9f, "m 5053.8422,1348.8155 3e-4,181.9355"),
)

/**
 * Nine lines; lineFor indexes this list, so its order decides which line a track gets.
 */
internal val NW_ORDER = listOf("U9", "U8", "U7", "U6", "U5", "U3", "U1", "U2", "U4")
internal val NW_COLOR = mapOf("U1" to Color.of("#7dad4c"), "U2" to Color.of("#da421e"),
    "U3" to Color.of("#007a5b"), "U4" to Color.of("#f0d722"), "U5" to Color.of("#7e5330"),
    "U6" to Color.of("#8c6dab"), "U7" to Color.of("#528dba"), "U8" to Color.of("#224f86"),
    "U9" to Color.of("#f3791d"))
/**
 * The dark map overrides only these three lines; the others keep their NW_COLOR values.
 */
internal val NW_COLOR_DARK = NW_COLOR + mapOf("U3" to Color.of("#13a37c"),
    "U5" to Color.of("#b98457"), "U8" to Color.of("#4f86c8"))
/**
 * For each line, keeps the route with the greatest stored length; lines with one route keep that
 * route.
 */
internal val NW_LONGEST = NW_ROUTES.groupBy { it.line }.mapValues { (_, g) -> g.maxBy { it.length } }
private const val NW_SCALE = 0.42f
private const val NW_CREDIT = "Map: Tamsin Reedley, CC BY-SA 4.0, Wikimedia Commons (modified)"
private const val MAP_W = 1660.094f
private const val MAP_H = 1003.688f
private const val STEP = 0.04f

internal fun clock(sec: Float): String {
    // Negative input becomes 0 and the fraction is cut off. Example: 125.9 s gives 125, so "2:05".
    val s = max(0f, sec).toInt(); return "${s / 60}:" + "${s % 60}".padStart(2, '0') }

/**
 * Locale.US fixes the decimal point regardless of the device locale.
 */
internal fun dbText(lin: Float): String = String.format(Locale.US, "%.1f", toDb(lin))

// Camera body outline, stops and scales.

internal val CAM_LEFT = listOf(
    floatArrayOf(107f, 72f), floatArrayOf(100f, 80f), floatArrayOf(100f, 96f),
    floatArrayOf(94f, 98f), floatArrayOf(94f, 118f), floatArrayOf(70f, 118f),
    floatArrayOf(34f, 118f, 14f, 136f, 14f, 170f), floatArrayOf(9f, 172f),
    floatArrayOf(9f, 227f), floatArrayOf(14f, 229f), floatArrayOf(14f, 318f),
    floatArrayOf(15f, 320f), floatArrayOf(15f, 378f), floatArrayOf(26f, 380f),
    floatArrayOf(26f, 386f), floatArrayOf(19f, 388f), floatArrayOf(19f, 499f),
    floatArrayOf(26f, 501f), floatArrayOf(26f, 507f), floatArrayOf(24f, 509f),
    floatArrayOf(24f, 558f), floatArrayOf(12f, 562f), floatArrayOf(8f, 575f),
    floatArrayOf(-6f, 640f, 2f, 720f, 58f, 758f),
    floatArrayOf(96f, 782f, 140f, 790f, 190f, 790f),
)

internal val CAM_SEAMS = listOf(98f to 107f, 116f to 94f, 151f to 9f, 227f to 14f, 318f to 15f,
    378f to 26f, 386f to 19f, 440f to 22f, 445f to 22f, 499f to 26f, 507f to 24f, 558f to 24f,
    572f to 7f, 580f to 6f)

internal val CAM_STOPS = listOf("1.8", "2.8", "4", "5.6", "8", "11", "16", "22")
internal val CAM_FAN = listOf("4", "5.6", "8", "11", "16", "22")
internal val CAM_DIST = listOf("\u221e", "7", "3", "2", "1", "0,7")

// 12 cols x 9 rows of jittered dots (Lehmer generator, seed 7)
internal val PYLON_DOTS: List<PylonDot> = run {
    // Fixed seed, so the dots come out the same on every run.
    var s = 7L
    fun next(): Double { s = s * 16807 % 2147483647; return s / 2147483647.0 }
    val out = ArrayList<PylonDot>(108)
    // k % 12 is the column and k / 12 the row, so 108 dots fill 12 by 9. next() lies strictly
    // between 0 and 1, so each offset lies within ±3.5.
    for (k in 0 until 108) out.add(PylonDot(k % 12, k / 12,
        ((next() - 0.5) * 7.0).toFloat(), ((next() - 0.5) * 7.0).toFloat()))
    out
}

internal val PYLON_TIERS = listOf(PylonTier(380f, 98f, 20, 30), PylonTier(470f, 130f, 8, 20),
    PylonTier(560f, 162f, 0, 8))

// Bolt outline as fractions (0..1)
internal val PYLON_BOLT = listOf(0.58f to 0f, 0.04f to 0.56f, 0.4f to 0.56f, 0.26f to 1f,
    0.96f to 0.38f, 0.56f to 0.38f, 0.8f to 0f)

private const val HISTORY = 256
private const val JN_LEFT = 67.67676f
private const val JN_SCALE = 0.6734007f

// Airport poster: a page of AP_PAGE_W x AP_PAGE_H mapped to the canvas by apX/apY.
private const val AP_SC = 0.74557316f
private const val AP_OX = 39.049408f
private const val AP_PAGE_W = 700f
private const val AP_PAGE_H = 1073f
/**
 * Page x is scaled by AP_SC and shifted by AP_OX, and y is scaled only. Example: x = 700 maps to
 * about 39.05 + 521.90 = 560.95.
 */
internal fun apX(x: Float) = AP_OX + x * AP_SC
internal fun apY(y: Float) = y * AP_SC

// Route ends on the airport page: x plus south and north y.
private const val RWL_X = 248.5f
private const val RWL_S = 809f
private const val RWL_N = 292f
private const val RWR_X = 508.5f
private const val RWR_S = 824f
private const val RWR_N = 308f
private const val RWS_X = 217.5f
private const val RWS_S = 687f
private const val RWS_N = 528f

/**
 * Each entry is x0, y0, x1, y1 on the page. The last three run from the south y to the north y at
 * a single x.
 */
internal val AP_ROUTES = listOf(floatArrayOf(90f, 317f, 355f, 583f),
    floatArrayOf(RWL_X, RWL_S, RWL_X, RWL_N), floatArrayOf(RWR_X, RWR_S, RWR_X, RWR_N),
    floatArrayOf(RWS_X, RWS_S, RWS_X, RWS_N))

/**
 * Set only after a successful load, so a null result from junctionField is retried on the next
 * call.
 */
private var cachedField: JunctionField? = null

// Loads once and caches the field's covered pixels: blue = cover, red = left, green = right.
internal fun junctionField(wait: Boolean): JunctionField? {
    cachedField?.let { return it }
    // wait is passed through to PosterAssets.bitmap; a null bitmap gives null without caching.
    val bmp = PosterAssets.bitmap(R.raw.poster_junction_field, wait) ?: return null
    // Any other size gives null, because the pixel indices assume FIELD_W columns.
    if (bmp.width != FIELD_W || bmp.height != FIELD_H) return null
    val px = IntArray(FIELD_W * FIELD_H).also { bmp.getPixels(it, 0, FIELD_W, 0, 0, FIELD_W, FIELD_H) }
    // The first pass counts covered pixels so the four parallel arrays can be sized exactly. The
    // threshold must match the one in the fill loop, or k would not end at n.
    val n = px.count { (it and 0xff) > 12 }
    val idx = IntArray(n); val l = IntArray(n); val r = IntArray(n); val cov = IntArray(n)
    var k = 0
    for (i in px.indices) {
        val c = px[i]; val cv = c and 0xff
        // Blue (low byte) over 12 counts as covered; shl then ushr 24 pulls out the red byte
        // into l and the green byte into r.
        if (cv > 12) { idx[k] = i; l[k] = (c shl 8) ushr 24; r[k] = (c shl 16) ushr 24; cov[k] = cv; k++ }
    }
    return JunctionField(n, idx, l, r, cov).also { cachedField = it }
}

/**
 * The literals exceed Int range as Long values, so toInt() keeps the same ARGB bits with full
 * alpha.
 */
internal val TT_BLACK = 0xFF000000.toInt()
internal val TT_GREEN = 0xFF2BFF4A.toInt()
internal val TT_YELLOW = 0xFFFFEE2E.toInt()
internal val TT_RED = 0xFFFF3B2E.toInt()
internal val TT_CYAN = 0xFF2EE6FF.toInt()
internal val TT_WHITE = 0xFFF4F4F4.toInt()
internal val TT_BLUE = 0xFF1A2CFF.toInt()

/**
 * Fixed polylines built by pts; VD_F is a 19-point curve from quad.
 */
internal val VD_A = pts(232f, 452f, 322f, 452f, 322f, 604f)
internal val VD_B = pts(284f, 604f, 284f, 490f, 234f, 490f)
internal val VD_C = pts(346f, 640f, 372f, 652f, 396f, 650f)
internal val VD_D = pts(430f, 724f, 430f, 746f, 250f, 746f, 250f, 654f, 264f, 654f)
internal val VD_E = pts(140f, 616f, 140f, 566f)
internal val VD_F = quad(floatArrayOf(214f, 206f), floatArrayOf(310f, 206f), floatArrayOf(424f, 240f))

/**
 * Uses the same hash as routeFor, so a track's line and route are both fixed; the index is the
 * hash modulo 9.
 */
fun lineFor(track: Track?): String = NW_ORDER[(trackHash(track) % NW_ORDER.size).toInt()]

/**
 * Replaces c's own alpha with a, clamped to 0..1. Example: a = 0.5 gives 127.5, which rounds to
 * 128 (0x80).
 */
internal fun fade(c: Int, a: Float): Int {
    val a8 = (a.coerceIn(0f, 1f) * 255f).roundToInt()
    return (a8 shl 24) or (c and 0x00ffffff)
}

/**
 * Linear interpolation between neighbouring entries. Example: v = [0, 10, 20] with x = 1.25 gives
 * i = 1 and t = 0.25, so 12.5. Past the end, x = 5 gives i = 2 and both terms read v[2], so 20.
 * Negative x gives v[0].
 */
internal fun atV(v: FloatArray, x: Float): Float {
    val i = x.toInt().coerceIn(0, v.size - 1)
    val t = (x - i).coerceIn(0f, 1f)
    return v[i] * (1 - t) + v[minOf(v.size - 1, i + 1)] * t
}
