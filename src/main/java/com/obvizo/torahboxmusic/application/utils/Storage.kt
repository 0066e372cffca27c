/*
 * Property delegate that keeps a value as JSON under key in the private "defaultPrefs"
 * SharedPreferences, encoding with Gson on each set and decoding on each get.
 */
package com.obvizo.torahboxmusic.application.utils

import android.content.Context
import android.content.SharedPreferences

import com.obvizo.torahboxmusic.application.App
import com.google.gson.Gson

import kotlin.reflect.KProperty

class Storage<T>(
    private val key: String,
    private val defaultValue: T,
    private val klazz: Class<out T>
) {
    private val customPrefs: SharedPreferences = App.context
        .getSharedPreferences("defaultPrefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        val jsonString = customPrefs.getString(key, null)
        // Only a missing key falls back to defaultValue, and nothing is cached, so each read
        // parses the stored string again.
        if (jsonString != null)
            return gson.fromJson(jsonString, klazz)
        return defaultValue
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = customPrefs.edit()
        editor.putString(key, gson.toJson(value))
        editor.apply()
    }
}
