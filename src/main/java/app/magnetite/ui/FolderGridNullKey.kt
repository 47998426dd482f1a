package app.magnetite.ui

/** Returns `null` for every item. */
object FolderGridNullKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so any input, including null, yields null.
     */
    override fun invoke(item: Any?): Any? = null
}
