/*
 * Plain holder of left and right RMS and peak floats plus a live flag.
 */
package app.magnetite.ui

class Lv(val rmsL: Float, val rmsR: Float, val peakL: Float, val peakR: Float, val live: Boolean)
