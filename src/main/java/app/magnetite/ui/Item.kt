package app.magnetite.ui

/** A label, whether the entry is marked as dangerous, and what choosing it does. */
internal class Item(val label: String, val danger: Boolean = false, val run: () -> Unit)
