/*
 * Holds immutable integer fields c and r and float fields jx and jy.
 */
package app.magnetite.ui

internal class PylonDot(val c: Int, val r: Int, val jx: Float, val jy: Float)
