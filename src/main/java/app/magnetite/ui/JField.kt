package app.magnetite.ui

/**
 * Field names are used as given; n is assumed to count the entries in each array.
 */
internal class JField(
    val n: Int,
    val index: IntArray,
    val left: IntArray,
    val right: IntArray,
    val cover: IntArray,
)
