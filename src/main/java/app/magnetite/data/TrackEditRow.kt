package app.magnetite.data

/** Metadata row for one track (title / artist / number). */
class TrackEditRow(val id: Int, val title: String, val artist: String, val number: Int?)
