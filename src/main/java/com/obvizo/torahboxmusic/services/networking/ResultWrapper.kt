/*
 * Holds a call's outcome: Success with optional data, or Error with optional code and message.
 */
package com.obvizo.torahboxmusic.services.networking

sealed class ResultWrapper<out T> {
    data class Success<out T>(val data: T?) : ResultWrapper<T>()
    data class Error(val code: Int? = null, val message: String? = null) :
        ResultWrapper<Nothing>()
}
