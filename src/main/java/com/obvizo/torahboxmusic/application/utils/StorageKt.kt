/*
 * Builds a Storage delegate, taking the class token from the reified type argument.
 */
@file:JvmName("StorageKt")

package com.obvizo.torahboxmusic.application.utils

inline fun <reified T> storage(key: String, defaultValue: T): Storage<T> =
    Storage(key, defaultValue, T::class.java)
