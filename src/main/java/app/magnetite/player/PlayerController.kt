package app.magnetite.player

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.annotation.OptIn
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import app.magnetite.data.Session
import app.magnetite.data.Track
import com.google.common.util.concurrent.ListenableFuture
import java.nio.ByteBuffer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The app's one player. Screens read its state while composing, so every value they show is
 * Compose state, updated from the player's events on the main thread.
 */
@OptIn(UnstableApi::class)
class PlayerController(private val context: Context, private val session: Session) {
    private val prefs = context.getSharedPreferences("playback", Context.MODE_PRIVATE)
    /**
     * Unknown keys are skipped, so saved JSON carrying extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** The tracks behind the player's items, in the same order. */
    private var queue: List<Track> = emptyList()
    private var source: PlaySource? = null

    /** Bound once playback starts, so the service shows the notification while music plays. */
    private var link: ListenableFuture<MediaController>? = null

    /** Whether audio is playing now. */
    var isPlaying by mutableStateOf(false)
        private set
    /** The position as of the last [refreshPosition], in ms. */
    var positionMs by mutableLongStateOf(0L)
        private set
    /** The current item's length in ms, 0 while unknown. */
    var durationMs by mutableLongStateOf(0L)
        private set
    /** The current item's title, artist and cover, as its media item carries them. */
    var title by mutableStateOf<String?>(null)
        private set
    var artist by mutableStateOf<String?>(null)
        private set
    var coverUrl by mutableStateOf<String?>(null)
        private set
    /** The current track, when it was queued by [play] or restored. */
    var current by mutableStateOf<Track?>(null)
        private set
    /** The current item's media id: the track id as a string. */
    var currentId by mutableStateOf<String?>(null)
        private set
    /** The album of the current track. */
    val albumId: Int? get() = current?.albumId

    /**
     * HTTP with the session's Bearer token, for streams and the notification's covers. The token is
     * read at each open, so a new sign-in applies to the next request at once.
     */
    val dataSource: DataSource.Factory = ResolvingDataSource.Factory(DefaultHttpDataSource.Factory()) { spec ->
        session.token?.let { spec.withAdditionalHeaders(mapOf("Authorization" to "Bearer $it")) } ?: spec
    }

    /**
     * The ExoPlayer, built on the main looper; [PlaybackService]'s session wraps this same player.
     */
    val player: ExoPlayer = ExoPlayer.Builder(context, MeteredRenderers(context))
        .setMediaSourceFactory(DefaultMediaSourceFactory(dataSource))
        .setLooper(Looper.getMainLooper())
        .build()

    init {
        player.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                // Items a system controller queued through the service are not the tracks of
                // [queue]; they are neither saved nor taken for [origin].
                if (events.contains(Player.EVENT_TIMELINE_CHANGED) &&
                    (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId } != queue.map { it.id.toString() }
                ) {
                    queue = emptyList()
                    source = null
                }
                // Runs on every batch of events, so Compose state follows the player even for
                // changes made through the service.
                sync()
                // Saved only on item changes, play or pause, and seeks, not on each position
                // update, so the stored position can lag during steady playback.
                if (events.containsAny(
                        Player.EVENT_MEDIA_ITEM_TRANSITION,
                        Player.EVENT_IS_PLAYING_CHANGED,
                        Player.EVENT_POSITION_DISCONTINUITY,
                    )
                ) save()
                // link is never reset, so the service connection is made at most once per
                // controller; a paused restored queue does not start it.
                if (player.isPlaying && link == null) {
                    link = MediaController.Builder(
                        context, SessionToken(context, ComponentName(context, PlaybackService::class.java))
                    ).buildAsync()
                }
            }
        })
        // Restored paused and unprepared, so nothing is fetched until the user plays.
        if (session.signedIn) restore()
    }

    /** Queue the playable [tracks] (open, with a stream) and play from [start]. */
    fun play(tracks: List<Track>, start: Track, source: PlaySource? = null) {
        val playable = tracks.filter { it.open && it.streamUrl != null }
        queue = playable
        this.source = source
        // If start was filtered out, indexOfFirst gives −1 and playback begins at the first
        // playable track.
        player.setMediaItems(playable.map { it.toMediaItem() }, playable.indexOfFirst { it.id == start.id }.coerceAtLeast(0), 0L)
        player.prepare()
        player.play()
    }

    /** Where the current queue was started from, if anywhere. */
    fun origin(): PlaySource? = source

    /** Play or pause; a restored, stopped or ended queue is prepared or restarted first. */
    fun toggle() {
        Util.handlePlayPauseButtonAction(player)
    }

    /** Skip to the next item. */
    fun next() = player.seekToNext()

    /** Back to the start of this item, or to the previous one near its start. */
    fun previous() = player.seekToPrevious()

    /** Seek within the current item; the shown position moves at once. */
    fun seekTo(ms: Long) {
        player.seekTo(ms)
        positionMs = ms
    }

    /** Read the position and duration into state; the screens call this while they show them. */
    fun refreshPosition() {
        positionMs = player.currentPosition
        // C.TIME_UNSET while the length is unknown becomes 0, which positionText shows as the
        // position alone.
        durationMs = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L
    }

    /** "position / duration", or null while nothing is loaded. */
    fun positionText(): String? {
        currentId ?: return null
        // Example: 125000 ms of 245000 gives "2:05 / 4:05".
        return if (durationMs > 0) "${clock(positionMs)} / ${clock(durationMs)}" else clock(positionMs)
    }

    /** Stop, clear the queue and forget the saved one; runs before the session is cleared. */
    fun signOut() {
        player.stop()
        player.clearMediaItems()
        queue = emptyList()
        source = null
        // With the queue now empty, save removes the stored entry rather than writing an empty
        // one.
        save()
    }

    private fun sync() {
        val item = player.currentMediaItem
        isPlaying = player.isPlaying
        currentId = item?.mediaId
        // Null when the item is not one of queue's tracks, e.g. after the queue was dropped for a
        // system controller's items.
        current = queue.find { it.id.toString() == item?.mediaId }
        title = item?.mediaMetadata?.title?.toString()
        artist = item?.mediaMetadata?.artist?.toString()
        coverUrl = item?.mediaMetadata?.artworkUri?.toString()
        refreshPosition()
    }

    private fun save() {
        // The source is stored as "album:<id>" or "playlist:<id>" text; sourceOf reads it back.
        val saved = SavedPlayback(queue, player.currentMediaItemIndex, player.currentPosition, source?.let(::sourceText))
        // An empty queue leaves nothing to restore.
        prefs.edit().apply { if (queue.isEmpty()) remove(KEY) else putString(KEY, json.encodeToString(saved)) }.apply()
    }

    private fun restore() {
        val saved = prefs.getString(KEY, null)
            ?.let { runCatching { json.decodeFromString<SavedPlayback>(it) }.getOrNull() } ?: return
        queue = saved.queue
        source = sourceOf(saved.source)
        // No prepare here; toggle prepares on the first play.
        player.setMediaItems(saved.queue.map { it.toMediaItem() }, saved.index, saved.positionMs)
    }

    private fun sourceText(s: PlaySource) = when (s) {
        is PlaySource.Album -> "album:${s.id}"
        is PlaySource.Playlist -> "playlist:${s.id}"
    }

    private fun sourceOf(s: String?): PlaySource? {
        // A non-numeric id, or no source, gives null. Any prefix other than "album:" is read as a
        // playlist, e.g. "playlist:7" gives Playlist(7).
        val id = s?.substringAfter(':')?.toIntOrNull() ?: return null
        return if (s.startsWith("album:")) PlaySource.Album(id) else PlaySource.Playlist(id)
    }

    private fun clock(ms: Long): String {
        // Negative positions clamp to 0:00; e.g. 65500 ms shows "1:05".
        val s = (ms / 1000).toInt().coerceAtLeast(0)
        return "%d:%02d".format(s / 60, s % 60)
    }

    /**
     * Puts [MeterTap] in the audio sink, and tells it the presentation time of each buffer the sink
     * is handed and the position the sink reports, so the meters show what is audible now.
     */
    private class MeteredRenderers(context: Context) : DefaultRenderersFactory(context) {
        override fun buildAudioSink(
            context: Context,
            enableFloatOutput: Boolean,
            enableAudioTrackPlaybackParams: Boolean,
        ): AudioSink = object : ForwardingAudioSink(
            DefaultAudioSink.Builder(context)
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .setAudioProcessors(arrayOf(MeterTap))
                .build()
        ) {
            override fun handleBuffer(buffer: ByteBuffer, presentationTimeUs: Long, encodedAccessUnitCount: Int): Boolean {
                // Noted on every call, including calls where the sink does not take the buffer yet
                // and returns false.
                MeterTap.noteBuffer(presentationTimeUs)
                return super.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount)
            }

            // Every position the player asks for is also handed to MeterTap.
            override fun getCurrentPositionUs(sourceEnded: Boolean): Long =
                super.getCurrentPositionUs(sourceEnded).also { MeterTap.noteSinkPosition(it) }
        }
    }

    private companion object {
        const val KEY = "saved"
    }
}
