package com.obvizo.torahboxmusic.application.extensions

/**
 * Pixels for this many dp, rounded to nearest as Float.toDp does: 6 at density 2.0 gives 12.
 */
val Int.toDp: Int get() = toFloat().toDp.toInt()
