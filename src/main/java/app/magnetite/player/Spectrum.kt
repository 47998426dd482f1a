package app.magnetite.player

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Per-bar spectrum: a 2048-point Hann-windowed FFT
 * over the most recent PCM captured by [MeterTap], reduced to [bands]
 * logarithmically spaced bands of levels in dBFS.
 *
 * Levels are calibrated against digital full scale, so 0 dB means a
 * full-scale sine in a bin.
 * Everything is allocation-free after construction; call [read] each frame.
 */
class Spectrum(
    private val bands: Int = 48,
    private val fftSize: Int = 2048,
    private val lowHz: Double = 40.0,
    private val topHz: Double = 16_000.0,
) {
    /**
     * Symmetric Hann window: zero at both ends, 1 at the centre.
     */
    private val window = FloatArray(fftSize) { i ->
        (0.5 - cos(2.0 * PI * i / (fftSize - 1)) * 0.5).toFloat()
    }
    private val real = FloatArray(fftSize)
    private val imag = FloatArray(fftSize)
    private val samples = FloatArray(fftSize)

    // Twiddles (forward DFT: X[k] = Σ x[n]·e^(−2πi kn/N)).
    private val cosT = FloatArray(fftSize / 2) { k -> cos(-2.0 * PI * k / fftSize).toFloat() }
    private val sinT = FloatArray(fftSize / 2) { k -> sin(-2.0 * PI * k / fftSize).toFloat() }
    private val rev = IntArray(fftSize) { i ->
        Integer.reverse(i) ushr (32 - Integer.numberOfTrailingZeros(fftSize))
    }

    private var edgesRate = 0
    private val first = IntArray(bands) // first and last FFT bin each band covers
    private val last = IntArray(bands)

    private fun edges(rate: Int) {
        // Edges are recomputed only when the capture rate changes.
        if (rate == edgesRate) return
        edgesRate = rate
        val top = min(topHz, rate / 2.0)
        val hz = rate.toDouble() / fftSize
        for (b in 0 until bands) {
            val f0 = lowHz * (top / lowHz).pow(b.toDouble() / bands)
            val f1 = lowHz * (top / lowHz).pow((b + 1.0) / bands)
            // Bin 0 is DC, so bands never start below bin 1; top bin is Nyquist-minus-one. At 48
            // kHz, hz ≈ 23.4 per bin, so 40 Hz lands in bin 1.
            first[b] = (f0 / hz).toInt().coerceIn(1, fftSize / 2 - 1)
            // Narrow low bands can round to one bin; last is held at first so every band covers at
            // least one bin.
            last[b] = max(first[b], (f1 / hz).toInt()).coerceAtMost(fftSize / 2 - 1)
        }
    }

    /** Fills [out] (size bands) with dBFS levels of the last [fftSize] PCM frames. */
    fun read(out: FloatArray) {
        MeterTap.recent(samples)
        // Samples are written in bit-reversed order so the iterative butterflies below produce
        // output in natural order.
        for (i in 0 until fftSize) {
            val r = rev[i]
            real[r] = samples[i] * window[i]
            imag[r] = 0f
        }
        fft()
        edges(MeterTap.sampleRate)
        for (b in 0 until bands) {
            // Peak bin power per band.
            var mag = 0f
            for (k in first[b]..last[b]) mag = max(mag, real[k] * real[k] + imag[k] * imag[k])
            // Hann halves the coherent gain and a real sine splits across ±k, so 2048-point
            // full-scale sine peaks near N/4 before scaling.
            val amp = sqrt(mag.toDouble()).toFloat() * 4f / fftSize // ×4 / N maps a full-scale sine to 1
            // Floor at -120 dB avoids log10 of zero on silence.
            out[b] = if (amp <= 1e-6f) -120f else 20f * log10(amp.toDouble()).toFloat()
        }
    }

    /** In-place iterative radix-2 FFT (Cooley–Tukey). */
    private fun fft() {
        var len = 2
        while (len <= fftSize) {
            val half = len / 2
            // Twiddle stride: at len 2048 step is 1, at len 2 it is 1024.
            val step = fftSize / len
            var i = 0
            while (i < fftSize) {
                var j = 0
                var k = 0
                while (j < half) {
                    val wr = cosT[k]
                    val wi = sinT[k]
                    k += step
                    val u = i + j
                    val v = i + j + half
                    val vr = real[v] * wr - imag[v] * wi
                    val vi = real[v] * wi + imag[v] * wr
                    real[v] = real[u] - vr
                    imag[v] = imag[u] - vi
                    real[u] += vr
                    imag[u] += vi
                    j++
                }
                i += len
            }
            len = len shl 1
        }
    }
}
