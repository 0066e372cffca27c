package com.obvizo.torahboxmusic.application.extensions

import android.content.Intent
import android.os.Bundle
import com.google.gson.Gson

/**
 * Stores the object as a JSON string under key; readers get it back with getStringExtra and Gson.
 */
fun Intent.putObject(key: String, value: Any) {
    putExtra(key, Gson().toJson(value))
}

/**
 * Stores the object as a JSON string under key; readers get it back with getString and Gson.
 * Robolectric's android-all has a public (hidden in the SDK) Bundle.putObject member, which wins
 * over this extension when compiling against it, so callers import this one as putJsonObject.
 */
fun Bundle.putObject(key: String, value: Any) {
    putString(key, Gson().toJson(value))
}
