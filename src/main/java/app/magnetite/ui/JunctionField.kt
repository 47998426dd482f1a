package app.magnetite.ui

/**
 * The Junction poster's covered field pixels, n of them: each one's offset in the field, its left
 * and right values and its cover.
 */
internal class JunctionField(
    val n: Int,
    val index: IntArray,
    val left: IntArray,
    val right: IntArray,
    val cover: IntArray,
)
