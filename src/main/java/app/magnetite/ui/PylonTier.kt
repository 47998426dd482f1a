package app.magnetite.ui

/** A tier of the Pylon visualization */
internal class PylonTier(val y: Float, val len: Float, val from: Int, val to: Int)
