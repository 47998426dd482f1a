package app.magnetite

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioTrack
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performTouchInput
import androidx.media3.session.MediaSessionService
import app.magnetite.player.PlaybackService
import coil3.SingletonImageLoader
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Robolectric's AudioTrack as a device's, for every test (robolectric.properties names it).
 * Robolectric's own takes every write at once and counts each written byte as played, so the
 * player writes a whole album ahead and its position jumps. A device's takes no more than its
 * buffer holds, plays nothing before play(), and from then on plays at its sample rate in the 10 ms
 * steps of its playback loop; the player reads that position between its writes.
 */
@Implements(AudioTrack::class)
class DeviceAudioTrack : ShadowAudioTrack() {
    /**
     * The AudioTrack this shadow stands behind; its format, sample rate and buffer size drive the
     * numbers below.
     */
    @field:RealObject private lateinit var track: AudioTrack

    /** Frames taken, frames played before the current run, and when that run began (0: none). */
    private var written = 0L
    private var played = 0L
    private var since = 0L

    private fun head(): Long {
        // Elapsed time is rounded down to whole 10 ms steps; at 48 kHz, 25 ms elapsed counts as 20
        // ms, which is 960 frames.
        val ns = if (since == 0L) 0L else (System.nanoTime() - since).let { it - it % 10_000_000L }
        // Capped at what was written, so the head never passes the data the track took.
        return minOf(written, played + ns * track.sampleRate / 1_000_000_000L)
    }

    @Implementation
    override fun native_write_native_bytes(buffer: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean): Int {
        val frame = track.format.frameSizeInBytes
        // Room is the buffer less what is taken but unplayed. With a 4096-frame buffer, 5000
        // written and a head at 2000, room is 1096. A partial frame is dropped, and a negative
        // room becomes 0.
        val n = minOf(size / frame, (track.bufferSizeInFrames - (written - head())).toInt()).coerceAtLeast(0)
        // Zero means the buffer is full, as on a device; the caller writes again later.
        if (n == 0) return 0
        written += n
        // Only the accepted whole frames reach the base shadow.
        return super.native_write_native_bytes(buffer, position, n * frame, format, blocking)
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = head().toInt()

    @Implementation
    override fun play() {
        super.play()
        // A play() during a run keeps its start, so frames played so far are not counted twice or
        // lost.
        if (since == 0L) since = System.nanoTime()
    }

    @Implementation
    fun pause() {
        // head() must be banked before since is cleared; otherwise the current run's frames would
        // be lost.
        played = head()
        since = 0L
        // Runs AudioTrack's own pause on the real object.
        Shadow.directlyOn<Unit, AudioTrack>(track, AudioTrack::class.java, "pause")
    }

    /** Drops what was not played, as a device's flush does. */
    @Implementation
    override fun flush() {
        super.flush()
        // Buffered but unplayed frames are discarded, so the whole buffer is free again.
        written = head()
    }
}

/** What a device does by itself and Robolectric, the app's host here, must be told. */
object Host {
    /**
     * Creates the playback service and hands its binder to every bind, as the system would. Call
     * [end] after the test.
     */
    fun start(app: Application): ServiceController<PlaybackService> {
        // create() runs the service's onCreate before its binder is taken.
        val service = Robolectric.buildService(PlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        return service
    }

    /**
     * Makes Coil's singleton, which outlives one test's app, this [app]'s own loader decoding on the
     * main thread: on Coil's own threads, under Robolectric's native graphics, decoding can abort
     * or deadlock the JVM (Coil's issue 3049). Every test that shows covers starts the stub server,
     * which calls this.
     */
    fun covers(app: MagnetiteApp) = SingletonImageLoader.setUnsafe(
        app.newImageLoader(app).newBuilder().decoderCoroutineContext(Dispatchers.Main.immediate).build(),
    )

    fun end(service: ServiceController<PlaybackService>?) {
        service?.destroy()
    }

    /** Long-presses [row] and drops it on [onto], as a finger would. */
    fun drag(row: SemanticsNodeInteraction, onto: SemanticsNodeInteraction) {
        val target = onto.fetchSemanticsNode().boundsInRoot.center
        val top = row.fetchSemanticsNode().boundsInRoot.topLeft
        row.performTouchInput {
            down(center)
            // Held 100 ms past the long-press timeout, so the drag starts as a long press before
            // any movement.
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            // Touch coordinates are relative to the row, so the target's root position is shifted
            // by the row's top-left.
            moveTo(target - top)
            up()
        }
    }

    /** Draws [v] as it stands. */
    fun draw(v: View): Bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }

    /** Draws [v] as it stands and saves it as a PNG at [path]. */
    fun save(v: View, path: String): File =
        File(path).also { f -> FileOutputStream(f).use { draw(v).compress(Bitmap.CompressFormat.PNG, 100, it) } }

    /** Runs the paused main looper until [done], for at most 10 s of wall time. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Fails only once 10 s have passed with done() still false.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            run(20)
        }
    }

    /** Lets the main looper and the player's thread run for [ms] of wall time. */
    fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            // Advances the paused looper's clock by 20 ms, then sleeps the same, so looper time
            // and real threads progress together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }
}
