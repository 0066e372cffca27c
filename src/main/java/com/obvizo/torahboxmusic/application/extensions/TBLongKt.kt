package com.obvizo.torahboxmusic.application.extensions

/**
 * Milliseconds as "m:ss", e.g. 65000 gives "1:05". Negative values (unknown duration) give "0:00".
 */
fun Long.toFormattedTime(): String {
    val totalSeconds = (this / 1000).coerceAtLeast(0)
    return "${totalSeconds / 60}:${(totalSeconds % 60).toString().padStart(2, '0')}"
}
