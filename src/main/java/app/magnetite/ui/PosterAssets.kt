package app.magnetite.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import app.magnetite.R
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/** Poster bitmaps decoded from resources and cached by id, and the posters' pixel font. */
internal object PosterAssets {
    private val bitmaps = ConcurrentHashMap<Int, Bitmap>()
    /**
     * Ids with a decode under way, so repeated calls start only one thread each.
     */
    private val pending = ConcurrentHashMap.newKeySet<Int>()
    private var appContext: Context? = null

    /** Press Start 2P from resources, loaded once; monospace if no context was set yet or the
     *  font can't be loaded. */
    val pixelFont: Typeface by lazy {
        appContext?.let {
            // A font that can't be loaded falls back to monospace instead of throwing.
            runCatching { it.resources.getFont(R.font.press_start_2p) }.getOrNull()
        } ?: Typeface.MONOSPACE
    }

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /** Null until [init] has run and the bitmap is decoded; decodes on a background thread
     *  unless [wait]. */
    fun bitmap(id: Int, wait: Boolean = false): Bitmap? {
        bitmaps[id]?.let { return it }
        val ctx = appContext ?: return null
        if (wait) return decode(ctx, id)
        // Until the decode finishes callers get null and are expected to ask again on a later
        // frame.
        if (pending.add(id)) thread { decode(ctx, id) }
        return null
    }

    private fun decode(ctx: Context, id: Int): Bitmap? = try {
        val opts = BitmapFactory.Options().apply {
            // decode at the resource's own pixel size, full colour
            inScaled = false; inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        BitmapFactory.decodeResource(ctx.resources, id, opts)?.also {
            // Mipmaps keep the bitmap smooth when drawn much smaller than its pixel size.
            it.setHasMipMap(true); bitmaps[id] = it
        }
    } catch (_: Throwable) {
        null
    }
}
