package app.magnetite.data

import android.content.Context

/**
 * Who is signed in, to which server. Every value is saved on the device at once, so a sign-in
 * survives a restart.
 */
class Session(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    var serverUrl: String = prefs.getString("server", null) ?: ""
        set(value) { field = value; prefs.edit().putString("server", value).apply() }

    var token: String? = prefs.getString("token", null)
        set(value) {
            field = value
            // A token set in this run is a fresh one, not the saved one still to be checked.
            usingSavedToken = false
            prefs.edit().putString("token", value).apply()
        }

    var username: String? = prefs.getString("username", null)
        set(value) { field = value; prefs.edit().putString("username", value).apply() }

    /** Kept by [clear], so the login screen can offer it again. */
    var lastUsername: String = prefs.getString("last_username", null) ?: ""
        set(value) { field = value; prefs.edit().putString("last_username", value).apply() }

    /**
     * Any stored token counts, including a restored one that usingSavedToken marks as not yet
     * checked.
     */
    val signedIn: Boolean get() = token != null

    /** True while the token in use is the one restored from storage and not yet checked. */
    var usingSavedToken: Boolean = token != null
        private set

    /** Drops the token and user name; the server and the last user name stay. */
    fun clear() {
        // Goes through the token setter, so usingSavedToken also turns false, and putString with
        // null removes the stored key.
        token = null
        username = null
    }
}
