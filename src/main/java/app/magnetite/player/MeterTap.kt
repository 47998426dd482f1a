package app.magnetite.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Passes audio through untouched while tracking rolling levels for the meters.
 *
 * Besides peak/RMS, keeps the most recent frames as L/R ring buffers so
 * the visualizer can draw the waveform of what is sounding now
 * ([recent] is its mono mix; [recentStereo] keeps the channels apart).
 * Reads map the sink's reported playback position back into the written
 * frames, so everything a caller reads is aligned to the audible moment
 * instead of the bytes currently entering the output buffer.
 */
object MeterTap : BaseAudioProcessor() {

    /** Frames per peak/RMS window. */
    private const val WINDOW = 1024

    /** Ring depth in frames (power of two). */
    private const val RING = 1 shl 17

    class Levels(val peakL: Float, val peakR: Float, val rmsL: Float, val rmsR: Float, val atNanos: Long)

    /** Sample rate of the audio currently being processed. */
    @Volatile
    var sampleRate: Int = 44100
        private set

    /** Frames written through so far. */
    @Volatile
    private var written = 0L

    private val ringL = FloatArray(RING)
    private val ringR = FloatArray(RING)

    private var encoding = 0
    private var channels = 0       // >0 once configured

    /** Latest presentation time noted, and the last one recorded as an anchor. */
    private var pendingPts = Long.MIN_VALUE
    private var lastAnchorPts = Long.MIN_VALUE

    // Ring of (presentation time, written frame) pairs, one added whenever a
    // new presentation time is seen as audio is queued. [playheadFrame] maps
    // the sink position through the latest anchor at or before it.
    private val anchorLock = Any()
    private val anchorPts = LongArray(64)
    private val anchorFrame = LongArray(64)
    private var anchorNext = 0
    private var anchorCount = 0

    // The sink's last reported playback position and when it was reported.
    @Volatile private var sinkPosUs = 0L
    @Volatile private var sinkAtNanos = 0L

    /** Record the presentation time of the buffer about to be queued. */
    fun noteBuffer(presentationTimeUs: Long) {
        pendingPts = presentationTimeUs
    }

    /** Fence the meters to the sink's playback head. */
    fun noteSinkPosition(positionUs: Long) {
        // Long.MIN_VALUE marks an unknown position and is ignored, keeping the last good one.
        if (positionUs == Long.MIN_VALUE) return
        sinkPosUs = positionUs
        sinkAtNanos = System.nanoTime()
    }

    /**
     * The written frame whose samples are leaving the sink right now: the sink
     * position (extrapolated to this instant by at most 100 ms) mapped through
     * the newest anchor at or before it, clamped to the frames still in the
     * ring. Falls back to `written` while no position or anchor qualifies.
     */
    private fun playheadFrame(): Long {
        val w = written
        val reportedAt = sinkAtNanos
        // Zero means no sink position since the last reset, so reads track the write head instead.
        if (reportedAt == 0L) return w
        // Extrapolation is capped at 100 ms so a stalled or paused sink does not drift the
        // playhead forward indefinitely.
        val sink = sinkPosUs + minOf(100_000L, (System.nanoTime() - reportedAt) / 1000L)
        val rate = sampleRate
        val anchored = synchronized(anchorLock) {
            var best = -1
            for (i in 0 until anchorCount) {
                if (anchorPts[i] <= sink && (best < 0 || anchorPts[i] > anchorPts[best])) best = i
            }
            if (best < 0) {
                -1L
            } else {
                val elapsed = (sink - anchorPts[best])
                // Microseconds to frames; at 44100 Hz, 50,000 µs past the anchor adds 2205 frames.
                anchorFrame[best] + elapsed * rate / 1_000_000L
            }
        }
        // Never report a frame newer than written, nor one older than 114,688 frames back (RING
        // minus 16,384), so every index read stays inside data not yet overwritten by queueInput.
        if (anchored >= 0) return anchored.coerceIn(w - 114_688L, w)
        return w
    }

    /** One consistent peak/RMS read, aligned to the playback head. */
    fun snapshot(): Levels {
        val pos = playheadFrame()
        var pl = 0f
        var pr = 0f
        var sl = 0.0
        var sr = 0.0
        for (i in 0 until WINDOW) {
            // RING is a power of two, so masking wraps the index; negative positions before 1024
            // frames are written wrap to the ring's tail, which still holds zeros or older audio.
            val idx = ((pos - WINDOW + i).toInt()) and (RING - 1)
            val l = ringL[idx]
            val r = ringR[idx]
            if (abs(l) > pl) pl = abs(l)
            if (abs(r) > pr) pr = abs(r)
            sl += (l * l).toDouble()
            sr += (r * r).toDouble()
        }
        // atNanos is when the sink position was reported, not when this snapshot was taken.
        return Levels(pl, pr, sqrt(sl / WINDOW).toFloat(), sqrt(sr / WINDOW).toFloat(), sinkAtNanos)
    }

    /**
     * The window ending at the playback head as a mono mix, the visualizer's
     * input, so the picture moves with the sound.
     */
    fun recent(out: FloatArray) {
        val pos = playheadFrame()
        for (i in out.indices) {
            // Fills out oldest to newest, ending one frame before the playhead; arrays longer than
            // RING would repeat data.
            val idx = ((pos - out.size + i).toInt()) and (RING - 1)
            out[i] = (ringL[idx] + ringR[idx]) * 0.5f
        }
    }

    /**
     * The window ending at the playback head in L/R, same alignment as
     * [recent], keeping the per-channel detail that [recent] collapses to a
     * mono mix.
     */
    fun recentStereo(left: FloatArray, right: FloatArray) {
        val pos = playheadFrame()
        for (i in left.indices) {
            val idx = ((pos - left.size + i).toInt()) and (RING - 1)
            left[i] = ringL[idx]
            right[i] = ringR[idx]
        }
    }

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        encoding = inputAudioFormat.encoding
        channels = inputAudioFormat.channelCount

        // Re-baseline the whole-track analyzer on a rate change, or when it
        // has never been configured (rate == 0).
        if (sampleRate != inputAudioFormat.sampleRate || Loudness.rate == 0) {
            Loudness.configure(inputAudioFormat.sampleRate)
        }
        sampleRate = inputAudioFormat.sampleRate

        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val len = inputBuffer.remaining()
        if (len == 0) return

        // A new presentation time starts a new anchor at the current write position.
        val pts = pendingPts
        // Only the first buffer carrying a given presentation time anchors; a repeated time adds
        // nothing. Once 64 anchors exist the oldest is overwritten.
        if (pts != lastAnchorPts) {
            lastAnchorPts = pts
            synchronized(anchorLock) {
                anchorPts[anchorNext] = pendingPts
                anchorFrame[anchorNext] = written
                anchorNext = (anchorNext + 1) % anchorPts.size
                if (anchorCount < anchorPts.size) anchorCount += 1
            }
        }

        // Measure from a view, without touching the caller's buffer.
        measure(inputBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN))

        // Pass through byte-for-byte.
        replaceOutputBuffer(len).put(inputBuffer).flip()
    }

    override fun onFlush() {
        // Anchors refer to frames of the old stream, so a flush drops them; written keeps counting
        // so the ring stays continuous.
        synchronized(anchorLock) { anchorNext = 0; anchorCount = 0 }
        lastAnchorPts = Long.MIN_VALUE
    }

    override fun onReset() {
        onFlush()
        // Clearing the sink timestamp also makes playheadFrame fall back to written until a new
        // position arrives.
        sinkAtNanos = 0L
    }

    private fun sample(b: ByteBuffer, at: Int): Float = when (encoding) {
        C.ENCODING_PCM_16BIT -> b.getShort(at) / 32768f
        C.ENCODING_PCM_FLOAT -> b.getFloat(at)
        C.ENCODING_PCM_24BIT -> {
            // Signed little-endian 24-bit.
            val v = (b.get(at + 2).toInt() shl 16) or
                ((b.get(at + 1).toInt() and 0xff) shl 8) or
                (b.get(at).toInt() and 0xff)
            // Divides by 2^23 so full scale maps to about [-1, 1).
            v / 8388608f
        }
        // Anything else is read as 32-bit int PCM.
        else -> b.getInt(at) / 2147483648f
    }

    private fun measure(b: ByteBuffer) {
        val bytesPerSample = when (encoding) {
            C.ENCODING_PCM_16BIT -> 2
            C.ENCODING_PCM_FLOAT, C.ENCODING_PCM_32BIT -> 4
            C.ENCODING_PCM_24BIT -> 3
            else -> return
        }
        if (channels < 1) return

        // Only whole frames are measured; a trailing partial frame is skipped.
        val frameBytes = channels * bytesPerSample
        // Integer division drops a trailing partial frame; e.g. 10 bytes of stereo 16-bit gives 2
        // frames.
        val frames = b.remaining() / frameBytes
        if (frames == 0) return
        val base = b.position()

        // Fill the ring and feed the whole-track loudness analyzer.
        var wpos = written
        for (i in 0 until frames) {
            val i0 = base + i * frameBytes
            val l = sample(b, i0)
            // Mono input is duplicated into both channels so L/R meters and the mono mix stay
            // equal.
            val r = if (channels > 1) sample(b, i0 + bytesPerSample) else l
            Loudness.process(l, r)
            // Same mask as the readers, so written frame n always lands at n mod RING.
            val idx = (wpos and (RING - 1).toLong()).toInt()
            ringL[idx] = l
            ringR[idx] = r
            wpos++
        }
        written = wpos
    }
}
