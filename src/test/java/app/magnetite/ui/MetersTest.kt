package app.magnetite.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import app.magnetite.MainActivity
import app.magnetite.data.Track
import app.magnetite.player.Loudness
import app.magnetite.player.MeterTap
import app.magnetite.player.Spectrum
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The meters as the player feeds them: a generated tone through MeterTap, drawn by MeterView. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MetersTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private var rate = 44100
    private var queued = 0L

    /** Starts a stream at [r] Hz, 16-bit stereo, as the audio sink configures its processors. */
    private fun start(r: Int) {
        // Resetting queued restarts presentation times and the wave's phase at zero for each
        // stream.
        rate = r; queued = 0
        MeterTap.configure(AudioProcessor.AudioFormat(r, 2, C.ENCODING_PCM_16BIT))
        // For a media3 AudioProcessor a new format takes effect on flush, so flush follows
        // configure.
        MeterTap.flush()
    }

    /**
     * Queues [seconds] of a [wave] (a sine unless told) of [hz] at [amp] in L and [amp]·[right],
     * [turn] radians later, in R, in 1024-frame buffers each with its presentation time, then
     * reports the sink 100 ms behind, as the player's audio sink does.
     */
    private fun play(
        seconds: Double, hz: Double, amp: Double, right: Double = 1.0, turn: Double = 0.0,
        wave: (Double) -> Double = ::sin,
    ) {
        // Frames to queue, e.g. 0.5 s at 44100 Hz is 22050: 21 full buffers and one of 546.
        val n = (seconds * rate).toInt()
        var done = 0
        while (done < n) {
            val len = minOf(1024, n - done)
            // Four bytes per frame: two 16-bit little-endian samples, L then R.
            val b = ByteBuffer.allocateDirect(len * 4).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until len) {
                // Phase comes from the absolute frame count, so consecutive calls continue the
                // wave without a jump.
                val t = 2 * PI * hz * (queued + i) / rate
                // Full scale is 32767; amp·wave must stay within ±1, or the value wraps when
                // narrowed to Short.
                b.putShort((amp * wave(t) * 32767).toInt().toShort())
                b.putShort((amp * right * wave(t + turn) * 32767).toInt().toShort())
            }
            b.flip()
            // Microseconds, e.g. frame 44100 at 44100 Hz is 1_000_000.
            MeterTap.noteBuffer(queued * 1_000_000L / rate)
            MeterTap.queueInput(b)
            // Drains the output, so the next queueInput is accepted.
            MeterTap.getOutput()
            queued += len; done += len
        }
        // 100_000 µs is 100 ms before the end of the audio queued so far.
        MeterTap.noteSinkPosition(queued * 1_000_000L / rate - 100_000L)
    }

    @Test fun everyMeterDrawsTheTone() {
        // State, so setting it recomposes MeterView as another meter.
        var id by mutableStateOf("")
        val track = Track(1, "Tone", artist = "Generator", album = "Tests", duration = 180.0)
        // Frames advance only through advanceTimeByFrame below, one per 1/60 s of queued audio.
        rule.mainClock.autoAdvance = false
        // The app's own window, its content swapped for one meter the size of a Now Playing slot.
        val view = rule.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView
        rule.runOnUiThread { view.setContent {
            MagnetiteTheme {
                Box(Modifier.size(300.dp, 400.dp)) {
                    MeterView(id, true, fill = true, track = track, position = { 60_000L })
                }
            }
        } }
        start(44100)
        // A 110 Hz sawtooth, whose harmonics reach every band, a quarter turn later and softer in R.
        val saw = { t: Double -> (t / PI + 1) % 2 - 1 }
        // [pre] seconds of audio, then a second of frames at 60 fps, each drawn as the screen would
        // after the tap took a frame's worth of audio.
        fun frames(amp: Double, pre: Double): Bitmap {
            val b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)
            play(pre, 110.0, amp, 0.7, PI / 2, saw)
            repeat(60) {
                play(1 / 60.0, 110.0, amp, 0.7, PI / 2, saw)
                rule.mainClock.advanceTimeByFrame()
                rule.waitForIdle()
                // Cleared before each draw; only the last of the 60 frames is returned.
                b.eraseColor(0)
                view.draw(Canvas(b))
            }
            return b
        }
        // Drawn while id is still empty, before any meter is chosen.
        val blank = frames(0.0, 0.5)
        File("target/meters").mkdirs()
        val flat = mutableListOf<String>()
        for (info in meterCatalog) {
            // Each meter starts from a fresh analysis, so that its silence holds no earlier tone,
            // and hears 3 s of tone before its frames: the loudness range needs that much.
            Loudness.reset()
            id = info.id
            val silence = frames(0.0, 0.5)
            val tone = frames(0.5, 3.0)
            FileOutputStream("target/meters/${info.id}.png").use { tone.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val a = differ(tone, blank)
            val b = differ(tone, silence)
            // Flagged unless over 1% of pixels differ from blank and over 0.2% from this meter's
            // own silence.
            if (a < 0.01 || b < 0.002) flat += "${info.id} ($a from blank, $b from silence)"
        }
        assertTrue("drew nothing or did not follow the tone: $flat", flat.isEmpty())
    }

    /** The share of pixels that differ clearly between two frames of one size. */
    private fun differ(x: Bitmap, y: Bitmap): Double {
        var n = 0
        for (j in 0 until x.height) for (i in 0 until x.width) {
            val p = x.getPixel(i, j); val q = y.getPixel(i, j)
            // Compares all four 8-bit ARGB channels (shifts 0, 8, 16, 24); a gap over 12 of 255
            // counts.
            if ((0..24 step 8).any { abs((p shr it and 255) - (q shr it and 255)) > 12 }) n++
        }
        return n.toDouble() / (x.width * x.height)
    }

    /** BS.1770: a 997 Hz sine at -20 dBFS in both channels reads -20 LUFS; silence is gated out. */
    @Test fun loudnessOfAKnownTone() {
        start(48000)
        Loudness.reset()
        // Amplitude 0.1 is -20 dBFS; 4 s fills the 3 s short-term window with room to spare.
        play(4.0, 997.0, 0.1)
        assertEquals(-20.0, Loudness.momentary, 0.1)
        assertEquals(-20.0, Loudness.shortTerm, 0.1)
        assertEquals(-20.0, Loudness.integrated, 0.1)
        assertEquals(0.1f, Loudness.truePeakL, 0.003f)
        assertEquals(1f, Loudness.correlation, 0.01f)
        // Two seconds of silence: the momentary level falls away, the integrated one holds.
        play(2.0, 997.0, 0.0)
        assertTrue(Loudness.momentary < -70)
        assertEquals(-20.0, Loudness.integrated, 0.3)
        // A channel in opposite phase reads as negative correlation.
        play(1.0, 997.0, 0.1, -1.0)
        assertEquals(-1f, Loudness.correlation, 0.01f)
    }

    /** A tone peaks in the band that holds its frequency, at its level in dBFS. */
    @Test fun spectrumPeaksAtTheTone() {
        start(44100)
        val out = FloatArray(48)
        for (hz in listOf(100.0, 1000.0, 5000.0)) {
            play(0.5, hz, 0.5)
            Spectrum().read(out)
            // 48 log-spaced bands from 40 Hz to 16 kHz: 100 Hz is band 7, 1000 Hz band 25, 5000 Hz
            // band 38.
            val band = (48 * ln(hz / 40.0) / ln(16000.0 / 40.0)).toInt()
            val top = out.indices.maxBy { out[it] }
            assertEquals("band of $hz Hz in ${out.toList()}", band, top)
            // Amplitude 0.5 is 20·log10(0.5), about -6 dBFS.
            assertEquals(20 * log10(0.5f), out[top], 1.5f)
            // Every band more than 4 from the tone sits at least 30 dB below the peak.
            assertTrue(out.indices.filter { abs(it - band) > 4 }.all { out[it] < out[top] - 30 })
        }
    }

    /** Poster bars rise in the attack time, fall in the slower release, hold peaks, fire one onset;
     *  the VU needle does the same and lights the clip lamp. */
    @Test fun ballistics() {
        val m = Meas(4, attack = 0.1f, release = 0.5f)
        val ctx = PosterCtx().apply { dt = 1 / 60f }
        fun feed(db: Float, seconds: Float): Int {
            ctx.bands = FloatArray(31) { db }
            var onsets = 0
            // Truncated to whole frames: 0.085 s gives 5, 0.1 s gives 6, 0.4 s gives 24.
            repeat((seconds * 60).toInt()) { m.update(ctx); if (m.onset) onsets++ }
            return onsets
        }
        var onsets = feed(-20f, 1 / 60f)
        assertTrue(m.bars.v[0] in 0.3f..0.7f)
        onsets += feed(-20f, 0.085f)
        // One onset over the first six frames of the rise, not one per frame.
        assertEquals(1, onsets)
        assertTrue(m.bars.v.all { it > 0.95f })
        feed(-120f, 0.1f)
        assertTrue(m.bars.v.all { it in 0.3f..0.5f })
        feed(-120f, 0.4f)
        assertTrue(m.bars.v.all { it < 0.05f })
        // After 30 quiet frames the bars are down, but the peak still holds near 0.9.
        assertEquals(0.9f, m.pk[0], 0.03f)

        val vu = Ballistic()
        fun needle(level: Float, seconds: Float) =
            repeat((seconds * 60).toInt()) { vu.update(level, level * 1.4f, 1 / 60f, -30f, 3f, 0.3f, 0.6f, 1f, 0.3f) }
        needle(0.5f, 0.3f)
        // After 18 frames at 0.5 the needle sits at its scaled level; -30 maps to 0 and +3 to 1.
        assertEquals((db(0.5f) + 30f) / 33f, vu.value, 0.02f)
        // The peak follows the second argument, 0.5 × 1.4 = 0.7.
        assertEquals((db(0.7f) + 30f) / 33f, vu.peak, 0.001f)
        assertEquals(0f, vu.clipLeft, 0f)
        needle(0.001f, 0.15f)
        // Nine frames after the drop the needle is still up, falling slower than it rose.
        assertTrue(vu.value > 0.15f)
        assertEquals((db(0.7f) + 30f) / 33f, vu.peak, 0.001f)
        needle(0.001f, 1.5f)
        assertTrue(vu.value < 0.02f && vu.peak < 0.7f)
        needle(1f, 1 / 60f)
        // One frame at 1.0 sets clipLeft to 0.6, the value passed seventh.
        assertEquals(0.6f, vu.clipLeft, 0f)

        // Terrain's rows run from now to slow: after a second of tone the front row has risen, the
        // last has barely begun.
        val terrain = Terrain()
        ctx.g = Cv().apply { c = Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)) }
        ctx.w = 600f; ctx.h = 600f
        ctx.bands = FloatArray(31) { -20f }
        // 60 draws at dt 1/60 make one second of tone.
        repeat(60) { terrain.draw(ctx) }
        @Suppress("UNCHECKED_CAST")
        val city = Terrain::class.java.getDeclaredField("city").apply { isAccessible = true }.get(terrain) as Array<FloatArray>
        assertTrue(city[0].zip(city[5]).all { (now, slow) -> now > 0.5f && slow < now / 3 })
    }
}
