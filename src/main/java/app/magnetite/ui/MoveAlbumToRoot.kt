/*
 * Calls api.moveAlbum with a null folderId, where the folder move passes an id.
 */
package app.magnetite.ui

import app.magnetite.data.Album
import app.magnetite.data.Api

internal suspend fun moveAlbumToRoot(api: Api, album: Album) {
    api.moveAlbum(album.id, folderId = null)
}
