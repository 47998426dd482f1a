package app.magnetite.ui

/** A meter entry: id, display label, and full / compact heights in dp. */
class MeterInfo(val id: String, val label: String, val heightDp: Int, val compactDp: Int)
