package app.magnetite

import android.app.Application
import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue

import app.magnetite.data.Api
import app.magnetite.data.Session
import app.magnetite.player.PlayerController

import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.network.okhttp.OkHttpNetworkFetcherFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MagnetiteApp : Application(), SingletonImageLoader.Factory {
    lateinit var session: Session
    lateinit var api: Api
    lateinit var player: PlayerController

    /** Meter ids, saved to the server. */
    val meters = mutableStateListOf("vu-wide")
    var info by mutableIntStateOf(2)
        private set
    /** Flat UI setting, saved to the server. */
    var flat by mutableStateOf(false)
        private set

    /**
     * SupervisorJob keeps one failed save from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Cycle the info level. Optimistic, saved to the server. */
    fun cycleInfo() {
        // Steps 2, 1, 0, 2: adding 2 mod 3 is subtracting one with wrap-around, so 0 goes to 2.
        info = (info + 2) % 3
        // Captured so the save sends this tap's level even if info changes before the coroutine
        // runs.
        val level = info
        // A failed save is swallowed; the local level stays as set.
        scope.launch { runCatching { api.saveUi(info = level) } }
    }

    /** Install this look, for every screen and the next launch. */
    fun setLook(look: app.magnetite.ui.Look) {
        app.magnetite.ui.Looking.current = look
        getSharedPreferences("look", MODE_PRIVATE).edit().putString("id", look.id).apply()
    }

    fun toggleFlat() {
        flat = !flat
        val on = flat
        scope.launch { runCatching { api.saveUi(flat = on) } }
    }

    /** Replace the set. Optimistic, saved to the server. */
    fun setMeters(ids: List<String>) {
        meters.clear()
        meters.addAll(ids)
        scope.launch { runCatching { api.saveMeters(ids) } }
    }

    /** Bumped each time the session is cleared after an unauthorized response. */
    var authVersion by mutableIntStateOf(0)

    override fun onCreate() {
        super.onCreate()
        // Restore the saved look.
        app.magnetite.ui.Looking.current = app.magnetite.ui.Looking.byId(
            getSharedPreferences("look", MODE_PRIVATE).getString("id", null)
        )
        // Set up before Session, Api and PlayerController are built.
        app.magnetite.ui.PosterAssets.init(this)
        session = Session(this)
        api = Api(session)
        player = PlayerController(this, session)
        // Runs on every unauthorized response; authVersion only bumps once per signed-in session.
        api.onUnauthorized = onUnauthorized@{
            // Only acts while signed in.
            if (!session.signedIn) return@onUnauthorized
            // Player stops before the session is cleared, while it still has the session.
            player.signOut()
            session.clear()
            authVersion++
        }
    }

    /** Fetch this user's settings and apply them. */
    suspend fun loadMe() {
        // On failure the current meters, info and flat are kept unchanged.
        runCatching { api.me() }.onSuccess { me ->
            meters.clear()
            meters.addAll(me.meters)
            info = me.ui.info
            flat = me.ui.flat
        }
    }

    /** Coil's image loader, fetching over the API's HTTP client. */
    override fun newImageLoader(context: Context): ImageLoader =
        ImageLoader.Builder(context)
            .components { add(OkHttpNetworkFetcherFactory(callFactory = { api.client }), Uri::class) }
            .build()
}
