package app.magnetite.data

import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Client for the /api/v1 JSON API. Adds the Bearer token to every request and
 *  reports 401 responses through [onUnauthorized]. */
class Api(private val session: Session) {
    /** Fired when the server rejects the token (401) while a user is signed in. */
    var onUnauthorized: (() -> Unit)? = null

    /**
     * Unknown keys are ignored so extra fields in responses don't break decoding.
     */
    val json = Json { ignoreUnknownKeys = true }

    val client = OkHttpClient.Builder()
        .addInterceptor {
            // The token is read per request, so a sign-in or sign-out takes effect on the next
            // call without rebuilding the client.
            val request = it.request()
            // Sign-in requests go without it: the stored token may belong to another server, and a
            // 401 to them is a wrong password or code, not a rejected session.
            val token = session.token.takeIf { request.tag() != SignInRequest }
            val response = it.proceed(
                if (token != null)
                    request.newBuilder().header("Authorization", "Bearer $token").build()
                else request
            )
            // Only a 401 for a request that carried a token counts as a rejected session; a 401
            // during sign-in or while signed out is passed back as an ordinary error.
            if (response.code == 401 && token != null) {
                // The server rejected the token.
                Handler(Looper.getMainLooper()).post { onUnauthorized?.invoke() }
            }
            response
        }
        .build()

    private fun url(path: String, server: String = session.serverUrl) = "$server/api/v1$path"

    /** Tags the sign-in requests, which carry no token. */
    private object SignInRequest

    // --- Auth -------------------------------------------------------------

    suspend fun signIn(server: String, username: String, password: String): SignedIn {
        // The address is built from the server given, which is stored only once the sign-in
        // succeeds, so a failed one leaves the session on its own server.
        val body = buildJsonObject {
            put("username", username)
            put("password", password)
            put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}")
        }
        val request = Request.Builder()
            .url(url("/token", server))
            .header("Accept", "application/json")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .tag(SignInRequest)
            .build()
        val signedIn = json.decodeFromString<SignedIn>(call(request))
        // The server and token are only stored after the response decodes; a failed sign-in
        // leaves any previous ones untouched.
        session.serverUrl = server
        session.token = signedIn.token
        session.username = signedIn.user.username
        session.lastUsername = signedIn.user.username
        return signedIn
    }

    suspend fun startDeviceLink(server: String): DeviceCode {
        session.serverUrl = server
        val body = buildJsonObject { put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}") }
        val request = Request.Builder()
            .url(url("/device-code"))
            .header("Accept", "application/json")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .tag(SignInRequest)
            .build()
        return json.decodeFromString(call(request))
    }

    /** Poll until the user approves the code. Returns null until then. */
    suspend fun pollDeviceLink(deviceCode: String): SignedIn? {
        return try {
            val body = buildJsonObject { put("device_code", deviceCode) }
            val request = Request.Builder()
                .url(url("/device-token"))
                .header("Accept", "application/json")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .tag(SignInRequest)
                .build()
            val signedIn = json.decodeFromString<SignedIn>(call(request))
            session.token = signedIn.token
            session.username = signedIn.user.username
            session.lastUsername = signedIn.user.username
            signedIn
        } catch (e: ApiException) {
            // The server reports a not-yet-approved code as an error response; its message is
            // mapped to null so the caller keeps polling, and any other failure propagates.
            if (e.message == "authorization_pending") null else throw e
        }
    }

    suspend fun signOut() {
        try {
            call(Request.Builder().url(url("/token")).header("Accept", "application/json")
                .delete().build())
        } catch (_: Throwable) {
            // Failure is ignored; the local session is cleared regardless.
        }
        // Clearing happens after the revoke attempt so that request still carries the old token.
        session.clear()
    }

    /** Whether the server still takes the saved token; false only when it rejects it. */
    suspend fun checkSavedToken(): Boolean = try {
        call(get("/me"))
        true
    } catch (e: IOException) {
        (e as? ApiException)?.code != 401
    }

    // --- Editing ----------------------------------------------------------

    suspend fun moveAlbum(albumId: Int, folderId: Int?) = call(
        send("/albums/$albumId/folder", "PUT", buildJsonObject {
            // An explicit JSON null is sent to move the album out of any folder; leaving the key
            // out would send a different body.
            if (folderId != null) put("folder_id", folderId)
            else put("folder_id", JsonNull)
        })
    ).let { }

    /** Move a folder under another, or to the top level with a null parent. */
    suspend fun moveFolder(id: Int, parentId: Int?) = call(
        send("/folders/$id/parent", "PUT", buildJsonObject {
            if (parentId != null) put("parent_id", parentId)
            else put("parent_id", JsonNull)
        })
    ).let { }

    suspend fun reorderPlaylist(id: Int, trackIds: List<Int>) = call(
        send("/playlists/$id/order", "PUT", buildJsonObject {
            put("ids", JsonArray(trackIds.map { JsonPrimitive(it) }))
        })
    ).let { }

    // --- Data -------------------------------------------------------------

    suspend fun me(): Me = json.decodeFromString(call(get("/me")))

    /** Save UI settings. Only the values passed are sent. */
    suspend fun saveUi(info: Int? = null, flat: Boolean? = null) = call(send(
        "/settings/ui",
        "PUT",
        buildJsonObject {
            // Keys for null arguments are left out, so only the settings passed in are changed in
            // the request body.
            if (info != null) put("info", info)
            if (flat != null) put("flat", flat)
        },
    )).let { }

    /** Save the enabled meters, in order. */
    suspend fun saveMeters(ids: List<String>) = call(send(
        "/settings/meters",
        "PUT",
        buildJsonObject { put("ids", JsonArray(ids.map { JsonPrimitive(it) })) },
    )).let { }

    suspend fun albums(page: Int): Page<Album> =
        json.decodeFromString(call(get("/albums?page=$page")))

    suspend fun album(id: Int): Album =
        json.decodeFromString<Envelope<Album>>(call(get("/albums/$id"))).data

    /**
     * The query is form-encoded as UTF-8, so spaces become "+".
     */
    suspend fun search(q: String, page: Int = 1): SearchResult =
        json.decodeFromString(
            call(get("/search?q=${URLEncoder.encode(q, "UTF-8")}&page=$page"))
        )

    /** Tracks of the truth view, 500 per page. */
    suspend fun truthTracks(page: Int): Page<Track> =
        json.decodeFromString(call(get("/tracks?truth=1&per_page=500&page=$page")))

    suspend fun folders(): List<Folder> =
        json.decodeFromString<Envelope<List<Folder>>>(call(get("/folders"))).data

    suspend fun createFolder(name: String, parentId: Int?) = call(
        send("/folders", "POST", buildJsonObject {
            put("name", name)
            // Without a parent id the key is omitted from the body.
            if (parentId != null) put("parent_id", parentId)
        })
    ).let { }

    suspend fun renameFolder(id: Int, name: String) = call(
        send("/folders/$id", "PATCH", buildJsonObject { put("name", name) })
    ).let { }

    suspend fun deleteFolder(id: Int) = call(
        Request.Builder().url(url("/folders/$id")).header("Accept", "application/json")
            .delete().build()
    ).let { }

    /** Request analysis of an album or of a single track. */
    suspend fun analyse(albumId: Int? = null, trackId: Int? = null) = call(
        send("/analysis", "POST", buildJsonObject {
            // Both ids may be sent together, or neither; the body is built from whichever are
            // non-null.
            if (albumId != null) put("album_id", albumId)
            if (trackId != null) put("track_id", trackId)
        })
    ).let { }

    /** Turn the public share link for an item on or off. */
    suspend fun share(kind: String, id: Int, on: Boolean) = call(
        send("/share/$kind/$id", if (on) "POST" else "DELETE", buildJsonObject {})
    ).let { }

    /** Delete an album. */
    suspend fun deleteAlbum(id: Int) = call(send("/albums/$id", "DELETE", buildJsonObject {})).let { }

    /** Delete one track. */
    suspend fun deleteTrack(id: Int) = call(send("/tracks/$id", "DELETE", buildJsonObject {})).let { }

    /** Add an album or a single track to a playlist. */
    suspend fun addToPlaylist(playlistId: Int, albumId: Int? = null, trackId: Int? = null) =
        call(send("/playlists/$playlistId/tracks", "POST", buildJsonObject {
            if (albumId != null) put("album_id", albumId)
            if (trackId != null) put("track_id", trackId)
        })).let { }

    /** Save the album details and all its track rows in one request. */
    suspend fun saveDetails(
        albumId: Int,
        title: String,
        artist: String,
        releaseDate: String,
        label: String,
        tracks: List<TrackEditRow>,
    ) = call(send("/albums/$albumId/details", "PATCH", buildJsonObject {
        put("title", title)
        put("artist", artist)
        put("release_date", releaseDate)
        put("label", label)
        put("tracks", JsonArray(tracks.map {
            buildJsonObject {
                put("id", it.id)
                put("title", it.title)
                put("artist", it.artist)
                // A missing track number is sent as null rather than omitted, so every row carries
                // the key.
                if (it.number != null) put("track_number", it.number) else put("track_number", JsonNull)
            }
        }))
    })).let { }

    private fun send(path: String, method: String, body: JsonObject): Request =
        Request.Builder().url(url(path)).header("Accept", "application/json")
            .method(method, body.toString().toRequestBody("application/json".toMediaType()))
            .build()

    suspend fun playlists(): List<PlaylistSummary> =
        json.decodeFromString<Envelope<List<PlaylistSummary>>>(call(get("/playlists"))).data

    suspend fun playlist(id: Int): Playlist =
        json.decodeFromString<Envelope<Playlist>>(call(get("/playlists/$id"))).data

    suspend fun shared(): Shared = json.decodeFromString(call(get("/shared")))

    // --- Plumbing ---------------------------------------------------------

    private fun get(path: String) = Request.Builder()
        .url(url(path))
        .header("Accept", "application/json")
        .build()

    /**
     * Blocking execute() is moved onto the IO dispatcher so the suspend functions can be called
     * from the main thread.
     */
    private suspend fun call(request: Request): String = withContext(Dispatchers.IO) {
        // use() closes the response body on both the success and the error path.
        client.newCall(request).execute().use { response ->
            val body = response.body.string()
            if (!response.isSuccessful) {
                // Prefer the server's own error message; fall back to the status code.
                val message = errorMessage(body) ?: "HTTP ${response.code}"
                throw ApiException(message, response.code)
            }
            body
        }
    }

    /**
     * Error bodies are tried in order: the first message of the first field in "errors", then
     * "message", then "error". Any parse failure or non-object body yields null so call() falls
     * back to "HTTP <code>".
     */
    private fun errorMessage(body: String): String? = runCatching {
        val element = json.parseToJsonElement(body).jsonObject
        // For {"errors":{"name":["is taken"]}} this gives "is taken".
        element["errors"]?.jsonObject?.values?.firstOrNull()
            ?.let { it as? JsonArray }?.firstOrNull()?.jsonPrimitive?.contentOrNull
            ?: element["message"]?.jsonPrimitive?.contentOrNull
            ?: element["error"]?.jsonPrimitive?.contentOrNull
    }.getOrNull()
}
