/*
 * Adapts a per-item content-type function to lookup by index, applying it to items[i].
 */
package app.magnetite.ui

class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
