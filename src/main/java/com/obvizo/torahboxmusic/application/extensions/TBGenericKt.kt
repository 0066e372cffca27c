package com.obvizo.torahboxmusic.application.extensions

import com.google.gson.Gson

// Runs call when the receiver is not a T; the following null!! then fails, so callers must leave from call.
inline fun <reified T> T?.guard(call: () -> Unit): T {
    if (this !is T) {
        call()
        return null!!
    }
    return this
}

/**
 * Copies through a JSON round trip, so only fields Gson serializes survive, and type arguments of
 * a generic T are lost.
 */
inline fun <reified T> T.deepCopy(): T = Gson().run { fromJson(toJson(this@deepCopy), T::class.java) }
