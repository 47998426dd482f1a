/*
 * Passes the album's id and the chosen folder's id together to api.moveAlbum.
 */
package app.magnetite.ui

import app.magnetite.data.Album
import app.magnetite.data.Api
import app.magnetite.data.Folder

internal suspend fun moveAlbumToFolder(api: Api, album: Album, folder: Folder) {
    api.moveAlbum(album.id, folder.id)
}
