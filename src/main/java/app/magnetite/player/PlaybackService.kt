/*
 * Puts the app's existing player in front of the system as a media library session, so the
 * notification and media browsers can control it and browse. onCreate builds the session around
 * app.player.player. Browse and queue requests go to a callback that hands them to a LibraryTree
 * built on app.api. Covers load through the player's own data source, behind a bitmap cache. Child
 * lookups run in a main-thread scope tied to the service, and onDestroy releases the session and
 * then cancels that scope.
 */
package app.magnetite.player

import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSourceBitmapLoader
import androidx.media3.session.CacheBitmapLoader
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionError
import app.magnetite.MagnetiteApp
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Hands the app's one player to the system: the media notification, and the browse tree of
 * [LibraryTree] for Android Auto and other media browsers. The app plays through
 * [PlayerController] whether or not this service runs.
 */
@OptIn(UnstableApi::class)
class PlaybackService : MediaLibraryService() {
    /**
     * Null before onCreate and after onDestroy, so onGetSession answers null outside the service's
     * life.
     */
    private var session: MediaLibrarySession? = null
    /**
     * SupervisorJob keeps one failed lookup from cancelling the scope for later ones; Main starts
     * each lookup on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        val app = application as MagnetiteApp
        session = MediaLibrarySession.Builder(this, app.player.player, Callback(LibraryTree(app.api)))
            // Covers need the session's token, like the streams.
            .setBitmapLoader(CacheBitmapLoader(DataSourceBitmapLoader(DataSourceBitmapLoader.DEFAULT_EXECUTOR_SERVICE.get(), app.player.dataSource)))
            .build()
    }

    /**
     * Every controller gets the same session; none is turned away here.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = session

    override fun onDestroy() {
        // The player belongs to the app's controller and outlives the service, so it is not
        // released here.
        session?.release()
        session = null
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The root is answered at once and children are answered later, while added or set items are
     * resolved on the spot by tree.resolve.
     */
    private inner class Callback(private val tree: LibraryTree) : MediaLibrarySession.Callback {
        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> = Futures.immediateFuture(LibraryResult.ofItem(tree.root(), params))

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // Returned at once and completed later by the coroutine, so the browser waits on this
            // future rather than on the server.
            val result = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
            // The tree asks the server; a failed request answers the browser with an error.
            scope.launch {
                result.set(
                    runCatching { LibraryResult.ofItemList(tree.children(parentId), params) }
                        .getOrElse { LibraryResult.ofError(SessionError.ERROR_IO) }
                )
            }
            return result
        }

        /**
         * Adding has no start position, so resolve is given index 0 and only its item list is
         * kept.
         */
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> =
            Futures.immediateFuture(tree.resolve(mediaItems, 0).first.toMutableList())

        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
            startIndex: Int,
            startPositionMs: Long,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            // resolve returns the items together with a start index, and that index replaces
            // startIndex; startPositionMs passes through unchanged.
            val (items, index) = tree.resolve(mediaItems, startIndex)
            return Futures.immediateFuture(MediaSession.MediaItemsWithStartPosition(items, index, startPositionMs))
        }
    }
}
