package app.magnetite

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.media3.session.MediaSessionService
import app.magnetite.player.PlaybackService
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioTrack

/** What a device does by itself and Robolectric, the app's host here, must be told. */
object Host {
    /** A device's AudioTrack takes bytes as fast as it plays them; Robolectric's takes them at once. */
    private val realTime = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, f ->
        Thread.sleep(data.size * 1000L / (f.sampleRate * f.frameSizeInBytes))
    }

    /**
     * Creates the playback service and hands its binder to every bind, as the system would, and
     * paces audio to real time. Call [end] after the test.
     */
    fun start(app: Application): ServiceController<PlaybackService> {
        val service = Robolectric.buildService(PlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        ShadowAudioTrack.addAudioDataListener(realTime)
        return service
    }

    fun end(service: ServiceController<PlaybackService>?) {
        service?.destroy()
        ShadowAudioTrack.removeAudioDataListener(realTime)
    }

    /** Draws [v] as it stands and saves it as a PNG at [path]. */
    fun save(v: View, path: String): File {
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        return File(path).also { f -> FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** Runs the paused main looper until [done], for at most 10 s of wall time. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            run(20)
        }
    }

    /** Lets the main looper and the player's thread run for [ms] of wall time. */
    fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }
}
