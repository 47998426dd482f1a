package app.magnetite.ui

// Default content type for grid items: none.
private object NoContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
