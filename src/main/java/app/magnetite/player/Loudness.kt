package app.magnetite.player

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * EBU R128 / ITU-R BS.1770 metering plus a stereogram buffer.
 *
 * K-weighting (high shelf + high-pass) at the stream's real sample rate,
 * 100 ms blocks gated against -70 LUFS absolute and -10 LU relative, with
 * the -0.691 offset relative to digital full scale.
 *
 * The scalar `@Volatile` readouts are polled by the UI.
 */
object Loudness {
    private const val ABS_GATE = -70.0
    private const val REL_GATE = -10.0
    private const val OFFSET = -0.691

    @Volatile var momentary: Double = Double.NEGATIVE_INFINITY
        private set
    @Volatile var shortTerm: Double = Double.NEGATIVE_INFINITY
        private set
    @Volatile var integrated: Double = Double.NEGATIVE_INFINITY
        private set
    @Volatile var truePeakL: Float = 0f
        private set
    @Volatile var truePeakR: Float = 0f
        private set
    @Volatile var correlation: Float = 0f
        private set

    // Loudness range (EBU Tech 3342) and its 10th / 95th percentile levels.
    @Volatile var lra: Float = 0f
        private set
    @Volatile var lraLo: Double = Double.NEGATIVE_INFINITY
        private set
    @Volatile var lraHi: Double = Double.NEGATIVE_INFINITY
        private set

    // History of gated short-term loudness, 1 LU bins from -60 to 0 LUFS;
    // the panel draws this as a shape.
    private const val SHOWN_MIN = -60
    const val SHOWN_BINS = 60
    val lraShape = IntArray(SHOWN_BINS)

    // ── True peak via 4× polyphase FIR oversampling ────────────────────────

    // Windowed-sinc (Kaiser β=7, 12 taps per phase), each phase normalised
    // to unity gain.
    private const val TAPS = 12
    private val taps: Array<DoubleArray> = run {
        val n = 4 * TAPS
        val p = Array(4) { DoubleArray(TAPS) }
        for (i in 0 until n) {
            val x = (i - (n - 1) / 2.0) / 4.0
            val sinc = if (x == 0.0) 1.0 else Math.sin(PI * x) / (PI * x)
            val t = 2.0 * i / (n - 1) - 1.0
            val win = besselI0(7.0 * sqrt(max(0.0, 1 - t * t))) / besselI0(7.0)
            p[i % 4][i / 4] = sinc * win
        }
        // Each phase is scaled to sum to 1, so a DC input passes every phase at unchanged level.
        p.forEach { row -> val s = row.sum(); for (j in row.indices) row[j] /= s }
        p
    }
    private const val RING = 32
    private var ringPos = 0
    private val ringL = DoubleArray(RING * 2)
    private val ringR = DoubleArray(RING * 2)
    private var tpL = 0.0
    private var tpR = 0.0

    // ── Goniometer and L/R correlation ─────────────────────────────────────

    /** Goniometer ring of interleaved L/R samples. */
    const val GONIO = 1024
    val gonio = FloatArray(GONIO * 2)
    @Volatile var gonioPos = 0
        private set
    private var sLL = 0.0
    private var sRR = 0.0
    private var sLR = 0.0
    // Smoothing factor for a 0.3 s time constant.
    private var alpha = exp(-1.0 / (44100 * 0.3))

    // ── K-weighting biquads (high shelf, then high-pass) ───────────────────

    private class Biquad(
        val b0: Double, val b1: Double, val b2: Double,
        val a1: Double, val a2: Double,
    ) {
        var z1 = 0.0
        var z2 = 0.0
        fun run(x: Double): Double {
            val y = b0 * x + z1
            z1 = b1 * x - a1 * y + z2
            z2 = b2 * x - a2 * y
            return y
        }
    }

    /**
     * Coefficients are normalised by a0 and folded into the bilinear form at fs, so the filters
     * are rebuilt whenever the sample rate changes; 44.1 kHz coefficients at 48 kHz would shift
     * both corner frequencies.
     */
    private fun stages(fs: Int): List<Biquad> {
        // Stage 1: pre-filter (high shelf, f0/gain/Q from ITU-R BS.1770).
        val q = 0.7071752369554196
        val k = tan(5284.078578647628 / fs) // π·f0
        val vh = 10.0.pow(0.19999219269866736)
        val vb = vh.pow(0.4996667741545416)
        val a0 = 1.0 + k / q + k * k
        val shelf = Biquad(
            (vh + vb * k / q + k * k) / a0,
            2.0 * (k * k - vh) / a0,
            (vh - vb * k / q + k * k) / a0,
            2.0 * (k * k - 1.0) / a0,
            (1.0 - k / q + k * k) / a0,
        )
        // Stage 2: RLB high-pass (Q 0.5, ~38 Hz).
        val qh = 0.5003270373238773
        val k2 = tan(119.8061151453059 / fs) // π·f1
        val b = 1.0 + k2 / qh + k2 * k2
        val highPass = Biquad(1.0, -2.0, 1.0, 2.0 * (k2 * k2 - 1.0) / b,
            (1.0 - k2 / qh + k2 * k2) / b)
        return listOf(shelf, highPass)
    }

    private var filtersL = stages(44100)
    private var filtersR = stages(44100)

    // ── 100 ms block energies, 400 ms gated integration (75% overlap) ──────

    @Volatile var rate = 0
        private set
    private var blockSum = 0.0
    private var blockCount = 0
    private var blockLen = 4410
    // Last 30 block means (3 s) feed the short-term window.
    private val blocks = DoubleArray(30)
    private var blockPos = 0
    private var blockN = 0
    // Absolute-gated block energies for slow integrated recomputation.
    private val gated = ArrayList<Double>()
    private var sinceIntegrated = 0

    // LRA (EBU 3342) state: 0.1 LU bins of gated short-term loudness, covering
    // -70..+10 LUFS, so the relative gate and percentiles fall out of a walk.
    private const val LRA_BINS = 800
    private val lraHist = IntArray(LRA_BINS)
    private var lraEnergy = 0.0
    private var lraN = 0

    @Synchronized
    fun configure(sampleRate: Int) {
        rate = sampleRate
        filtersL = stages(sampleRate)
        filtersR = stages(sampleRate)
        // Integer division: a rate not divisible by ten makes blocks slightly shorter than 100 ms.
        blockLen = sampleRate / 10
        // Recomputed so the 0.3 s correlation time constant holds at any rate.
        alpha = exp(-1.0 / (sampleRate * 0.3))
        reset()
    }

    @Synchronized
    fun reset() {
        blockSum = 0.0; blockCount = 0; blockN = 0; blockPos = 0
        gated.clear(); sinceIntegrated = 0
        lraHist.fill(0); lraEnergy = 0.0; lraN = 0
        lraShape.fill(0)
        lra = 0f; lraLo = Double.NEGATIVE_INFINITY; lraHi = Double.NEGATIVE_INFINITY
        tpL = 0.0; tpR = 0.0; sLL = 0.0; sRR = 0.0; sLR = 0.0
        ringL.fill(0.0); ringR.fill(0.0); gonio.fill(0f)
        for (s in filtersL + filtersR) { s.z1 = 0.0; s.z2 = 0.0 }
        momentary = Double.NEGATIVE_INFINITY
        shortTerm = Double.NEGATIVE_INFINITY
        integrated = Double.NEGATIVE_INFINITY
        truePeakL = 0f; truePeakR = 0f; correlation = 0f
    }

    @Synchronized
    fun process(l: Float, r: Float) {
        val vl = filtersL[1].run(filtersL[0].run(l.toDouble()))
        val vr = filtersR[1].run(filtersR[0].run(r.toDouble()))
        blockSum += vl * vl + vr * vr
        // Blocks are exactly blockLen samples, so at 48 kHz each holds 4800 samples.
        if (++blockCount == blockLen) endBlock()

        // True peak: push the raw sample, peak-check its 4 sub-sample phases.
        val p = ringPos
        // Each sample is written twice, RING apart, so truePeak can read TAPS samples backwards
        // from p + RING without wrapping.
        ringL[p] = l.toDouble(); ringL[p + RING] = l.toDouble()
        ringR[p] = r.toDouble(); ringR[p + RING] = r.toDouble()
        // The mask wraps only because RING is a power of two; 31 + 1 masks to 0.
        ringPos = (p + 1) and (RING - 1)
        tpL = max(tpL, truePeak(ringL, p))
        tpR = max(tpR, truePeak(ringR, p))

        // Correlation energies and the goniometer ring, every sample.
        sLL = sLL * alpha + l * l * (1 - alpha)
        sRR = sRR * alpha + r * r * (1 - alpha)
        sLR = sLR * alpha + l * r * (1 - alpha)
        val g = gonioPos
        gonio[g * 2] = l
        gonio[g * 2 + 1] = r
        gonioPos = (g + 1) % GONIO

        // Keyed to the goniometer position, so the readouts refresh when g is a multiple of 256,
        // four times per 1024-sample lap.
        if ((g and 255) == 0) { // refresh the readouts every 256 samples
            truePeakL = tpL.toFloat()
            truePeakR = tpR.toFloat()
            val den = sqrt(sLL * sRR)
            // A near-silent input gives 0 rather than dividing by a tiny denominator.
            correlation = if (den > 1e-9) (sLR / den).toFloat() else 0f
        }
    }

    private fun besselI0(x: Double): Double {
        var s = 1.0; var t = 1.0
        // Thirty terms of the power series; at x = 7 the terms have fallen far below double
        // precision well before the last.
        for (k in 1..29) { t *= (x / (2 * k)).pow(2.0); s += t }
        return s
    }

    private fun truePeak(ring: DoubleArray, p: Int): Double {
        // Phase 0 is taken as the raw sample TAPS/2 back, matching the delay of the other three
        // phases, so all four describe the same instant.
        var m = abs(ring[p + RING - TAPS / 2 /* phase 0 */])
        val base = p + RING
        for (ph in 1..3) {
            val t = taps[ph]
            var acc = 0.0
            for (j in 0 until TAPS) acc += t[j] * ring[base - j]
            m = max(m, abs(acc))
        }
        return m
    }

    private fun mean(from: Int, count: Int): Double {
        var s = 0.0
        // Walks backwards from the newest block; adding 60 keeps the index non-negative for any i
        // up to 30 before the modulo. The from argument is not read.
        for (i in 0 until count) s += blocks[(blockPos - 1 - i + 60) % 30]
        return s / count
    }

    private fun toLufs(energy: Double) = if (energy > 0) OFFSET + 10 * log10(energy) else Double.NEGATIVE_INFINITY

    private fun endBlock() {
        val e = blockSum / blockLen
        blockSum = 0.0; blockCount = 0
        blocks[blockPos] = e
        blockPos = (blockPos + 1) % 30
        if (blockN < 30) blockN++

        if (blockN >= 4) {
            // Momentary uses the newest 4 blocks (400 ms); a new 400 ms window starts every 100
            // ms, giving 75% overlap.
            val m = mean(0, 4)
            momentary = toLufs(m)
            // Only windows above -70 LUFS feed the integrated value; gated grows by ten entries
            // per second until reset.
            if (toLufs(m) > ABS_GATE) gated.add(m)
            if (++sinceIntegrated >= 10) { // refresh integrated ~once a second
                sinceIntegrated = 0
                integrated = integratedLufs()
            }
        }
        // Short-term needs a full 3 s, so it stays at negative infinity for the first 30 blocks.
        if (blockN >= 30) {
            val s = mean(0, 30)
            shortTerm = toLufs(s)
            addShortTerm(s)
        }
    }

    /** Feed one short-term block above the absolute gate to the LRA histogram. */
    private fun addShortTerm(e: Double) {
        val lufs = toLufs(e)
        if (!(lufs > ABS_GATE)) return
        // 0.1 LU bins from -70; -23 LUFS lands in bin 470. Anything at or above +10 LUFS is
        // clamped into the last bin.
        val pos = ((lufs - ABS_GATE) * 10).toInt().coerceAtMost(LRA_BINS - 1)
        lraHist[pos]++
        lraEnergy += e
        lraN++
        // Shape for the gauge: fold ten 0.1 LU bins into each 1 LU bin from -60 LUFS.
        lraShape.fill(0)
        for (lu10 in 0 until LRA_BINS) {
            // Bin 100 (-60 LUFS) maps to shape index 0; everything below -60 or at 0 LUFS and
            // above falls outside and is dropped.
            val bin = lu10 / 10 - 10
            if (bin in lraShape.indices) lraShape[bin] += lraHist[lu10]
        }
        liveRange()
    }

    private fun liveRange() {
        if (lraN < 2) return
        // LRA uses a relative gate 20 LU below the mean energy of all absolute-gated short-term
        // values.
        val relGate = toLufs(lraEnergy / lraN) - 20.0
        var start = ceil((relGate - ABS_GATE) * 10).toInt().coerceAtLeast(0)
        // Bins whose lower edge sits exactly on the gate are skipped, so only levels strictly
        // above it count.
        if (ABS_GATE + start / 10.0 <= relGate) start++
        var count = 0
        for (i in start until LRA_BINS) count += lraHist[i]
        if (count < 2) return
        // Percentile indices are taken over the gated count; with 21 values they are 2 and 19.
        lraLo = nthLevel(start, ((count - 1) * 0.10).roundToInt())
        lraHi = nthLevel(start, ((count - 1) * 0.95).roundToInt())
        lra = (lraHi - lraLo).toFloat()
    }

    private fun nthLevel(from: Int, i: Int): Double {
        var acc = 0
        for (b in from until LRA_BINS) {
            acc += lraHist[b]
            // Returns the bin centre, so levels carry at most 0.05 LU of rounding.
            if (acc > i) return ABS_GATE + (b + 0.5) / 10.0
        }
        return 10.0
    }

    private fun integratedLufs(): Double {
        if (gated.isEmpty()) return Double.NEGATIVE_INFINITY
        val mean = gated.average()
        // The relative threshold is 10 LU under the mean gated energy; thr converts it back to an
        // energy for comparison.
        val relThreshold = OFFSET + 10 * log10(mean) + REL_GATE
        val thr = 10.0.pow((relThreshold - OFFSET) / 10)
        var sum = 0.0; var n = 0
        for (e in gated) if (e > thr) { sum += e; n++ }
        return if (n > 0) toLufs(sum / n) else Double.NEGATIVE_INFINITY
    }
}
